/*
 * Runnable that opens Audio276313's track-info dialog from an item's own title and description. It
 * first removes the loading dialog and calls showCurrentTime.
 */
package com.evnotro.gurisongs;

final class Audio276313ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio276313 outer;

	Audio276313ShowTrackInfoRunnable(final Audio276313 activity, final AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// The loading dialog is dropped first, so it and the info dialog are never up together.
		outer.removeDialog(Audio276313.DIALOG_TRACK_LOADING_INFO_ID);
		outer.showCurrentTime();
		// The scroll offset is reset before the fields are filled, so the new text is not shown at
		// an old offset.
		outer.trackInfoScrollY = 0;
		// Same fields as the info callback with no info: only the title and description come from
		// the item, and the rest are blank.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description; // keep the old one
		// showDialog(DIALOG_TRACK_INFO_ID) fills the dialog from these fields in onPrepareDialog().
		outer.showingTrackInfo = true;
		outer.showDialog(Audio276313.DIALOG_TRACK_INFO_ID);
	}
}
