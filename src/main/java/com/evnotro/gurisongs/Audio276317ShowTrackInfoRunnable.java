/*
 * Runnable Audio276317 can run to display an item's info without tags. It writes the activity's
 * track-info fields, then opens SHOW_TRACK_INFO_DIALOG.
 */
package com.evnotro.gurisongs;

/**
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the other fields.
 */
final class Audio276317ShowTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(Audio276317.GET_TRACK_INFO);
		// stopTimeBlink is called before the dialog opens.
		outer.stopTimeBlink();
		// The scroll offset is reset first, so the new text is not shown at an old offset.
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		// Empty strings replace any artist, album, year and shoutcast left from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showDialog(SHOW_TRACK_INFO_DIALOG) fills the dialog from these fields in onPrepareDialog.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio276317.SHOW_TRACK_INFO_DIALOG);
	}

	Audio276317ShowTrackInfoRunnable(Audio276317 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	final Audio276317 outer;
	final AudioItem item;
}
