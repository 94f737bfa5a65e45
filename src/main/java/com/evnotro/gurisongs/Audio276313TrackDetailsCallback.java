/*
 * InfoCallback for Audio276313: when a tag read finishes, it closes the loading dialog and calls
 * showCurrentTime. It then copies the TrackInfo, or blanks when there is none, into the activity's
 * track-info fields and opens DIALOG_TRACK_INFO_ID.
 */
package com.evnotro.gurisongs;

final class Audio276313TrackDetailsCallback implements InfoCallback {
	final AudioItem item;
	final Audio276313 outer;

	Audio276313TrackDetailsCallback(final Audio276313 activity, final AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(Audio276313.DIALOG_TRACK_LOADING_INFO_ID);
		outer.showCurrentTime();
		// The title always comes from the item, even when a TrackInfo arrives.
		outer.trackInfoTitle = item.title;
		
        // Without info, artist, album and year are blanked so that values from an earlier track
        // are not shown.
        if(info != null) {
        	outer.trackInfoArtist = info.artist;
        	outer.trackInfoAlbum = info.album;
        	outer.trackInfoYear = info.year;
        }  else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        
        // Always cleared here, whether or not info arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description; // keep the old one
        // showDialog(DIALOG_TRACK_INFO_ID) fills the dialog from these fields in onPrepareDialog().
        outer.showingTrackInfo = true;
		// Set back to 0 for each new track, so no scroll offset from an earlier display carries
		// over.
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio276313.DIALOG_TRACK_INFO_ID);
	}
}
