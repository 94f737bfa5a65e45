package com.evnotro.gurisongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * First version: the playback states and the hand-over slots the playlist managers fill. The
 * whole player is written on top of it.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The list a playlist manager last loaded, and the source list it last expanded. They are
     * written on the managers' worker threads; the running service takes them up when it plays a
     * list that isSamePlaylist of one of them.
     */
    static volatile Playlist loadedPlaylist, expandedPlaylist;

    public static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void playlistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
