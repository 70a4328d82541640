/*
 * Callback tied to one AudioItem in val$a. When stream info loads, it passes the item and the
 * ShoutcastStatus to Radio181769.access$3100. On error code -3 or -1 it stores the failing url in
 * lastBadUrl.
 */
package com.AlteZo;

final class Radio181769$15 implements StreamInfoTask.LoadCallback {
   final Radio181769 this$0;
   final AudioItem val$a;

   Radio181769$15(Radio181769 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onLoaded(ShoutcastStatus shoutcastStatus) {
      Radio181769.access$3100(this.this$0, this.val$a, shoutcastStatus);
   }

   @Override
   public final void onError(String url, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadUrl = url;
      }

   }
}
