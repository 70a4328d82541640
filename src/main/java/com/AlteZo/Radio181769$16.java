/*
 * Listener that removes dialog 3 and fills the trackInfo fields of Radio181769 from the captured
 * AudioItem and the received TrackInfo. It sets showingTrackInfo and then shows dialog 2.
 */
package com.AlteZo;

final class Radio181769$16 implements TrackInfoListener {
   final Radio181769 this$0;
   final AudioItem val$a;

   Radio181769$16(Radio181769 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Radio181769.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$a.title;
      // With a null trackInfo, artist, album and year are set to empty strings, so no values from
      // an earlier item are left.
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      Radio181769.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio181769.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
