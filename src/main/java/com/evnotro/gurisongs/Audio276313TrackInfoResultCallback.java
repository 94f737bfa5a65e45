/*
 * RemoteInfoTask.ResultCallback that routes one item's lookup back to Audio276313. A result goes
 * to showTrackInfo with the item captured at construction.
 */
package com.evnotro.gurisongs;

final class Audio276313TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
	final AudioItem item;
	final Audio276313 outer;

	Audio276313TrackInfoResultCallback(final Audio276313 activity, final AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final ItemResult info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int resultCode) {
		// Only result codes -1 and -3 keep the returned HTML in lastBadHtml; other errors are
		// ignored.
		if(resultCode != -1 && resultCode != -3) {
			// Returning here leaves lastBadHtml as it was, so HTML stored by an earlier -1 or -3
			// error stays.
			return;
		}

		outer.lastBadHtml = html;
	}
}
