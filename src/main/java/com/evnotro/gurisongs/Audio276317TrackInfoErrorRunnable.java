package com.evnotro.gurisongs;

import android.widget.Toast;

final class Audio276317TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio276317TrackInfoErrorRunnable(Audio276317 activity)
	{
		outer = activity;
	}

	final Audio276317 outer;
}
