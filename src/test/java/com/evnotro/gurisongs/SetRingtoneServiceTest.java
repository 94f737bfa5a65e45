/*
 * Runs SetRingtoneService on one track at a time and checks three results. A copy of the track's
 * bytes must land in the folder for the sound type and become that type's default sound. A local
 * broadcast must answer, with an action ending in RINGTONE_SET or, on failure, ERROR. A receiver
 * registered before each test collects the answers, and each call handles its intent
 * synchronously.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Five known bytes, compared with what the default sound's URI reads back.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5};
    private final List<String> answers = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evnotro.gurisongs.SetRingtoneService.ERROR");
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the last part of the action is kept: ...SetRingtoneService.ERROR is
                // recorded as ERROR.
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void set(String uri, AudioItem.Source source, int type) {
        AudioItem item = new AudioItem();
        item.title = "Song";
        item.uri = uri;
        item.source = source;
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", "Audio276185")
                .putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the copy is done when it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it runs the receiver
        // and fills answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The type's default sound is the copy, in the type's folder, and holds the track's bytes.
    private void assertDefaultIsCopy(int type, String dir, String name) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            // readAllBytes reads the whole copy, so extra or missing bytes fail the check as well.
            assertArrayEquals(SOUND, in.readAllBytes());
        }
        try (Cursor cursor = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column is the copy's file path. Temp file names begin with their prefix, so
            // "cached" and "alarm" must survive in the copy's name.
            assertTrue(cursor.getString(0).contains("/" + dir + "/" + name));
        }
    }

    @Test
    public void ringtoneFromTheCacheAndAlarmFromTheWebAreSetToTheirCopies() throws Exception {
        File cached = File.createTempFile("cached", ".mp3");
        Files.write(cached.toPath(), SOUND);
        String cachedUri = "http://127.0.0.1:9/music/cached.mp3";
        // The map marks the URL as downloaded to the temp file; no server in this test answers
        // that URL, so the bytes can only come from the cache.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setDownloaded(cachedUri, true);
        cacheMap.setPath(cachedUri, cached.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        set(cachedUri, AudioItem.Source.FILE, RingtoneManager.TYPE_RINGTONE);
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "cached");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alarm.mp3", exchange -> {
            // A fixed length of five bytes, all written.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        try {
            set("http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.mp3", AudioItem.Source.FILE, RingtoneManager.TYPE_ALARM);
        } finally {
            // The server is stopped even when set throws.
            server.stop(0);
        }
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "alarm");
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void failingCopyAnswersError() {
        set("missing.mp3", AudioItem.Source.ASSET, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("ERROR"), answers);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
