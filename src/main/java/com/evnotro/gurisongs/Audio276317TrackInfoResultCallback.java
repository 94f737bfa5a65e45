/*
 * Pairs a RemoteInfoTask lookup with the Audio276317 activity and the item it was made for.
 */
package com.evnotro.gurisongs;

/**
 * Lookup callback for one item; the result is passed to the outer activity together with that
 * item.
 */
final class Audio276317TrackInfoResultCallback
	implements RemoteInfoTask.ResultCallback
{

	@Override
	public final void onResult(ItemResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int reason)
	{
		switch (reason)
		{
		default:
			// Reached for every reason other than -3 and -1, leaving any lastBadHtml stored
			// earlier untouched.
			return;

		// Only reasons -3 and -1 keep the message, as lastBadHtml. Any other reason is ignored.
		case -3:
		case -1:
			outer.lastBadHtml = errorMessage;
			return;
		}
	}

	Audio276317TrackInfoResultCallback(Audio276317 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	final Audio276317 outer;
	final AudioItem item;
}
