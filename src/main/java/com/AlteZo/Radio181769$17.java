/*
 * Runnable that removes dialog 3 and fills the trackInfo fields from the captured AudioItem, using
 * only its title and description and clearing artist, album, year and shoutcast. Unlike
 * Radio181769$16, it calls access$5400 before setting the fields, then shows dialog 2.
 */
package com.AlteZo;

final class Radio181769$17 implements Runnable {
   final Radio181769 this$0;
   final AudioItem val$a;

   Radio181769$17(Radio181769 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio181769.access$5200(this.this$0);
      Radio181769.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      Radio181769.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
