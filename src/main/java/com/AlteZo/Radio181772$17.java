package com.AlteZo;

final class Radio181772$17 implements Runnable {
	final Radio181772 outer;
    final AudioItem item;
	
    Radio181772$17(Radio181772 radio181772, AudioItem item) {
    	this.outer = radio181772;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		outer.removeDialog(3); 
		Radio181772.access$5200(outer);
		// Unlike the TrackInfoListener path, access$5400 runs here before the fields are filled.
		// All the details except title and description are blank.
		Radio181772.access$5400(outer);
		outer.trackInfoTitle = item.title; 
		// No track info retrieved.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio181772.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	} 
}
