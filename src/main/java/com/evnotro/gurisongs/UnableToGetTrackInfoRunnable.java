/*
 * Closes dialog 3 on audio and shows the unable_to_get_track_info string in a long toast.
 */
package com.evnotro.gurisongs;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio276185 audio;

	UnableToGetTrackInfoRunnable(Audio276185 audio)
	{
		this.audio = audio;
	}

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
