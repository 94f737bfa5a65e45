/*
 * Marks one track downloaded in a named cache file and rewrites that file, answering by local
 * broadcast. Each request runs in turn on the IntentService worker thread. It resolves the map,
 * sets the path, downloaded flag and status on it, saves it, then broadcasts SAVED or ERROR.
 */
package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action
 * SET_DOWNLOADED): the record KEY of file AUDIO_CACHE_FILENAME gets PATH and turns downloaded.
 * The map registered under that name is used when there is one, else the file's. It answers
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground with a download-icon notification under the same id as
        // AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evnotro.gurisongs.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file starts an empty map, so the first record written here creates the
                // file. A damaged file throws, and the request ends in ERROR without writing
                // anything.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // setStatus comes last, so a statusListener on a registered map is told only once the
            // path and downloaded flag are in place.
            map.setPath(key, intent.getStringExtra("com.evnotro.gurisongs.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // For a registered map this also writes any other changes it holds that were not yet
            // saved.
            map.save(file);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException ignored) {
        }
        Intent reply = new Intent("com.evnotro.gurisongs.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
