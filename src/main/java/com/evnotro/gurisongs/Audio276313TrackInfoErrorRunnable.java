/*
 * Runnable that ends a failed track-info lookup on Audio276313 by dropping the loading dialog and
 * showing a long unable_to_get_track_info toast.
 */
package com.evnotro.gurisongs;

import android.widget.Toast;

final class Audio276313TrackInfoErrorRunnable implements Runnable {
	final Audio276313 outer;

	Audio276313TrackInfoErrorRunnable(final Audio276313 activity) {
		super();
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio276313.DIALOG_TRACK_LOADING_INFO_ID);
        // Only dialog 3 is removed; no track dialog is shown, only this toast.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
