/*
 * Turns a finished track info lookup for one audio item into the outer activity's track info
 * dialog, replacing dialog 3 with dialog 2 after filling the trackInfo fields from the item and
 * the result.
 */
package com.AlteZo;

final class AssetInfoCallback implements TrackInfoListener {
	final Radio181772 outer;
    final AudioItem item;
	
    AssetInfoCallback(Radio181772 radio181772, AudioItem item) {
    	this.outer = radio181772;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3); 
    	outer.trackInfoTask = null;
    	// Set track info and show the dialog.
    	outer.trackInfoTitle = item.title;
    	// If track info was indeed retrieved properly, fill these in with 
    	// info.
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	} else {
    		// A null result still opens the dialog, with artist, album and year left blank.
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.gettingTrackItem = null;
    	outer.showDialog(2);
    } 
}
