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
		outer.removeDialog(3);
		outer.stopTimeBlink();
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showDialog(2) fills the dialog from these fields in onPrepareDialog.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio276317ShowTrackInfoRunnable(Audio276317 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	final Audio276317 outer;
	final AudioItem item;
}
