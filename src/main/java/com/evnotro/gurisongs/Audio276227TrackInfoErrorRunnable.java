package com.evnotro.gurisongs;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class Audio276227TrackInfoErrorRunnable implements Runnable {
    Audio276227TrackInfoErrorRunnable(Audio276227 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio276227 activity;
}
