/*
 * IntentService that writes the map AudioCacheService currently holds for a file name, one request
 * at a time on its worker thread, and reports the outcome by local broadcast. onCreate puts it in
 * the foreground with a download-icon notification before any request is handled.
 */
package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's private file
 * of that name, and answers AudioCacheSaver.broadcast.SAVED or ERROR with the request's extras.
 * It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no registered map nothing is written, and the answer is ERROR, the same as for a
        // failed write.
        String result = "ERROR";
        try {
            if (map != null) {
                // save holds the map's lock for the whole write, so changes from other threads
                // wait until the file is done.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException ignored) {
        }
        // The reply carries the request's extras, so the sender can tell which file the answer is
        // about; receivers' filters need CATEGORY_DEFAULT.
        Intent reply = new Intent("com.evnotro.gurisongs.AudioCacheSaver.broadcast." + result).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
