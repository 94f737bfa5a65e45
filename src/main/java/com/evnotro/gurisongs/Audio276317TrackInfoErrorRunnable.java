/*
 * Runnable that ends a failed lookup on Audio276317: the GET_TRACK_INFO dialog is removed, then a
 * long unable_to_get_track_info toast shows.
 */
package com.evnotro.gurisongs;

import android.widget.Toast;

final class Audio276317TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(Audio276317.GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio276317TrackInfoErrorRunnable(Audio276317 activity)
	{
		outer = activity;
	}

	final Audio276317 outer;
}
