/*
 * Runnable that ends a failed track-info lookup on Audio276262: it drops dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.evnotro.gurisongs;

import android.widget.Toast;

final class Audio276262TrackInfoErrorRunnable implements Runnable {
    final Audio276262 audio;

    Audio276262TrackInfoErrorRunnable(Audio276262 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
