package com.AlteZo;

final class AssetErrorRunnable implements Runnable {
	final Radio181772 outer;
    final AudioItem item;
	
    AssetErrorRunnable(Radio181772 radio181772, AudioItem item) {
    	this.outer = radio181772;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		outer.removeDialog(3); 
		outer.trackInfoTask = null;
		// Unlike the TrackInfoListener path, gettingTrackItem is cleared here before the fields are filled.
		// All the details except title and description are blank.
		outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title; 
		// No track info retrieved.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	} 
}
