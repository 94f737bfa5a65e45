/*
 * IntentService that loads one cache file per request on its worker thread and reports by local
 * broadcast. The FILENAME extra is resolved in the app's private files with getFileStreamPath, and
 * the parsed map is handed to AudioCacheService. The action's last word tells which of three
 * outcomes happened.
 */
package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME, registers its map with
 * AudioCacheService.putCacheMap and then answers AudioCacheLoader.broadcast.LOADED; FILE_NOT_FOUND
 * or ERROR when it cannot. Each answer carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // A missing file is not an error: FILE_NOT_FOUND is sent and nothing is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // putExtras copies every request extra, so a receiver can match the answer to its request
        // by FILENAME.
        Intent reply = new Intent("com.evnotro.gurisongs.AudioCacheLoader.broadcast." + result).putExtras(intent);
        // Every category of the intent must be listed in a filter for it to match, so receivers'
        // filters need CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
