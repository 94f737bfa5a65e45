/*
 * InfoCallback through which a tag read reports to Audio276317. It drops the GET_TRACK_INFO
 * dialog, calls stopTimeBlink, fills the track-info fields from the TrackInfo and the item, and
 * opens SHOW_TRACK_INFO_DIALOG.
 */
package com.evnotro.gurisongs;

/**
 * Shows dialog 2 with the track info fields after removing dialog 3.
 */
final class Audio276317TrackDetailsCallback
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(Audio276317.GET_TRACK_INFO);
		outer.stopTimeBlink();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank. Title and description always come
		// from the item.
		if (result != null)
		{
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always empty on this path, whether or not a result arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showDialog(SHOW_TRACK_INFO_DIALOG) fills the dialog from these fields in onPrepareDialog.
		outer.showingTrackInfo = true;
		// Set back to 0 every time, so no scroll offset from an earlier display carries over.
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio276317.SHOW_TRACK_INFO_DIALOG);
	}

	Audio276317TrackDetailsCallback(Audio276317 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	final Audio276317 outer;
	final AudioItem item;
}
