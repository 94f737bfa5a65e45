/*
 * Runs each of the six PlaylistManager IntentServices through load, expand, save and cancel jobs,
 * then checks the broadcasts, the static playlist slots and the STATUS preference they leave.
 * setUp starts an HTTP server that serves a two-item RSS feed, swaps in a Resources whose string
 * arrays come from the tracks field, and registers one receiver for all five broadcast names of
 * every screen. Jobs are started with onStartCommand on a manager built by manager(), and
 * awaitBroadcast idles the main looper until the expected broadcast arrives. The playlist a job
 * works on is set and read by reflection through each manager's static getter and setter.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The six playlist managers' jobs, each sent as the screens send it; the managers take the same
 * path, so each test runs them all. Their resources give the track arrays set here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] SCREENS =
            {"Audio276185", "Audio276206", "Audio276227", "Audio276262", "Audio276313", "Audio276317"};
    /**
     * Prefix of every extra key; unlike actions and broadcasts, it holds no screen name.
     */
    private static final String EXTRA = "com.evnotro.gurisongs.PlaylistManager.extra.";
    /**
     * Resource ids handed to the managers; the overridden getStringArray uses them as indexes into
     * tracks, so index 0 is never used.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;
    /**
     * Both enclosure urls point back at this server once %1$s is replaced by base, and only the
     * first item has a description.
     */
    private static final String RSS = "<rss><channel><title>Show</title>"
            + "<item><title>One</title><description>first</description><enclosure url=\"%1$s/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"%1$s/2.mp3\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Indexed by the resource ids, so five slots are needed for ids 1 to 4.
     */
    private final String[][] tracks = new String[5][];
    private final List<Intent> received = new ArrayList<>();
    /**
     * requested counts one slow feed fetch per screen; release holds those fetches until the
     * cancel test lets them go, and tearDown opens it so no handler thread stays blocked.
     */
    private final CountDownLatch requested = new CountDownLatch(SCREENS.length), release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Resources arrays;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // A query string marks a slow request, which is counted and then held on release, so a
            // test can cancel while the fetch is still open.
            if (exchange.getRequestURI().getQuery() != null) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // base is read while a request is served, after it has been set below, so the
            // enclosure urls carry the real port.
            byte[] body = String.format(RSS, base).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets the held slow requests wait side by side, so all six fetches can be
        // open at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 let the system choose a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Built on the app's assets, display metrics and configuration, overriding only
        // getStringArray, so the managers see whatever setTracks last stored.
        arrays = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return tracks[id];
            }
        };
        setTracks(base + "/feed");
        // One receiver queues every broadcast into received for awaitBroadcast to pick from.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        for (String screen : SCREENS) {
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + b);
            }
            // A filter has to hold every category an intent carries, so CATEGORY_DEFAULT is added
            // for broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
    }

    @After
    public void tearDown() {
        // Opened before the server stops so that handler threads waiting on release can finish.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void loadsAFreshPlaylist() throws Exception {
        for (String screen : SCREENS) {
            Playlist saved = source(screen).addTracks(tracks[FILES], tracks[TITLES], tracks[DESCRIPTIONS],
                    new String[] {"asset", "file", "live", "live"}).build();
            // Saved under the name load() asks for, so the load finds a fresh file.
            new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");
            // A max age of one day (86400000 ms) keeps the file written just before it fresh.
            Intent loaded = run(screen, load(screen, 86400000L), "PLAYLIST_LOADED");
            Playlist current = current(screen);
            assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Loading keeps the feed track as a single entry at its feed url, so there are four
            // items, not five.
            assertEquals(4, current.size());
            assertEquals(base + "/feed", current.getUri(3));
            assertSame(current, AudioService.loadedPlaylist);
            assertEquals("FRESH", status(screen));
        }
    }

    @Test
    public void reportsAStaleOrMissingPlaylistAsNotLoaded() throws Exception {
        for (String screen : SCREENS) {
            new Playlist.PlaylistLoader(source(screen).build()).save(app, screen + "_playlist.json");
            // Backdated two days, past the one-day max age, so the load reports STALE.
            app.getFileStreamPath(screen + "_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals("STALE", run(screen, load(screen, 86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            app.deleteFile(screen + "_playlist.json");
            // With the file deleted, the same load reports NOT_FOUND.
            assertEquals("NOT_FOUND", run(screen, load(screen, 86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandsTheArraysAndTheirFeedAndSavesTheResult() throws Exception {
        for (String screen : SCREENS) {
            Playlist source = source(screen).build();
            setCurrent(screen, source);
            assertTrue(Playlist.isExpandable(manager(screen), TYPES, FILES));
            // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the FILENAME
            // given by expand().
            Intent expanded = run(screen, expand(screen).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
            Playlist current = current(screen);
            assertEquals(source.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(screen, current.folder);
            // The feed track becomes the feed's two items, so three array tracks plus two give
            // five, with the feed's One at index 3.
            assertEquals(5, current.size());
            assertTrue(current.getItem(0).isAsset() && current.getItem(2).source.isLive());
            assertEquals("One", current.getItem(3).title);
            assertEquals(base + "/2.mp3", current.getItem(4).uri);
            assertTrue(current.getItem(4).isCacheable());
            assertSame(current, AudioService.expandedPlaylist);
            // PLAYLIST_SAVED comes after PLAYLIST_EXPANDED and is awaited before the file is read
            // back.
            awaitBroadcast(screen, "PLAYLIST_SAVED");
            assertEquals(5, loader(screen).toPlaylist(app).size());
        }
    }

    @Test
    public void reportsAFeedThatCannotBeFetched() throws Exception {
        // The server has no handler for that path, so every feed fetch in this test fails.
        setTracks(base + "/missing");
        for (String screen : SCREENS) {
            Playlist source = source(screen).build();
            setCurrent(screen, source);
            Intent error = run(screen, expand(screen), "ERROR");
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(source.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // After the failure, the slot still holds the very source object set before the job.
            assertSame(source, current(screen));
        }
    }

    @Test
    public void savesThePlaylistAndLoadsItBack() throws Exception {
        for (String screen : SCREENS) {
            Playlist saved = source(screen).addTracks(new String[] {"a.mp3", "http://host/b.mp3"},
                    new String[] {"A", "B"}, new String[] {"", "b"}, new String[] {"asset", "file"}).build();
            // The index is saved with the list, which is why B comes back as the current item
            // after loading.
            saved.setCurrentIndex(1);
            setCurrent(screen, saved);
            Intent save = new Intent(prefix(screen) + "action.SAVE").putExtra(EXTRA + "FILENAME", screen + ".json");
            assertEquals(screen + ".json", run(screen, save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // Cleared so the list checked afterwards can only have come from the file.
            setCurrent(screen, null);
            run(screen, load(screen, 0L).putExtra(EXTRA + "FILENAME", screen + ".json"), "PLAYLIST_LOADED");
            Playlist loaded = current(screen);
            assertTrue(loaded.isSamePlaylist(saved) && loaded.sharesOrderWith(saved));
            assertEquals("B", loaded.currentItem().title);
        }
    }

    @Test
    public void cancelsARunningLoad() throws Exception {
        for (String screen : SCREENS) {
            // The playlist file is replaced by a named pipe, so the manager's read blocks until a
            // writer opens it; the mkfifo tool must be on the host.
            File fifo = app.getFileStreamPath(screen + "_playlist.json");
            fifo.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
            IntentService manager = manager(screen);
            // The load runs on the IntentService worker, and the loop waits for LOADING in STATUS,
            // so the cancel arrives in the middle of the load.
            manager.onStartCommand(load(screen, 0L), 0, 1);
            while (!"LOADING".equals(status(screen))) {
                Thread.sleep(5);
            }
            manager.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 2);
            // Opening and closing the pipe for writing ends the blocked read with no data, so the
            // load returns and reports the cancel.
            new FileOutputStream(fifo).close();
            assertEquals("CANCELLED_LOADING", awaitBroadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
            fifo.delete();
        }
    }

    @Test
    public void cancelsARunningExpandAndTheOneQueuedBehindIt() throws Exception {
        // The query makes every feed fetch wait in the server until release is opened.
        setTracks(base + "/feed?slow");
        IntentService[] managers = new IntentService[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            setCurrent(SCREENS[i], source(SCREENS[i]).build());
            managers[i] = manager(SCREENS[i]);
            managers[i].onStartCommand(expand(SCREENS[i]), 0, 1);
        }
        // Waits until all six managers are inside their first fetch.
        requested.await();
        for (int i = 0; i < SCREENS.length; i++) {
            // A second EXPAND is queued behind the running one before CANCEL, and both jobs must
            // end as CANCELLED_EXPANDING.
            managers[i].onStartCommand(expand(SCREENS[i]), 0, 2);
            managers[i].onStartCommand(new Intent(prefix(SCREENS[i]) + "action.CANCEL"), 0, 3);
        }
        release.countDown();
        for (String screen : SCREENS) {
            for (int job = 0; job < 2; job++) {
                assertEquals(screen, "CANCELLED_EXPANDING", awaitBroadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
            }
            assertEquals("CANCELLED_EXPANDING", status(screen));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No other broadcast may remain, such as a PLAYLIST_EXPANDED from a job that finished
        // after the cancel.
        assertTrue(received.toString(), received.isEmpty());
    }

    @Test
    public void reportsAJobWithoutAPlaylistOrFileName() throws Exception {
        for (String screen : SCREENS) {
            setCurrent(screen, null);
            // With the slot empty, expand and save fail, and an empty FILENAME makes the load fail
            // too.
            assertEquals("ERROR_EXPANDING", run(screen, expand(screen), "ERROR").getStringExtra(EXTRA + "STATUS"));
            Intent save = new Intent(prefix(screen) + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.json");
            assertEquals("ERROR_SAVING", run(screen, save, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", run(screen, load(screen, 0L).putExtra(EXTRA + "FILENAME", ""), "ERROR")
                    .getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cursorFollowsTheRepeatMode() {
        // Two tracks with no repeat: advancing past index 1 leaves no current item, previous under
        // ALL_TRACKS lands on index 1, the next advance wraps to A, and shuffling keeps A as the
        // current item.
        Playlist p = new Playlist.PlaylistExpander("Audio276185/p", "p").addTracks(new String[] {"a", "b"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertNull(p.currentItem());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals("A", p.currentItem().title);
        p.shuffle();
        assertEquals("A", p.currentItem().title);
    }

    /**
     * Four tracks, one of each type, with the feed url as the last entry; the tests that change
     * the feed call this again before starting jobs.
     */
    private void setTracks(String feed) {
        tracks[FILES] = new String[] {"a.mp3", "http://host/b.mp3", "http://host/live", feed};
        tracks[TITLES] = new String[] {"A", "B", "Live", "Feed"};
        tracks[DESCRIPTIONS] = new String[] {"a", "b", "live", "feed"};
        tracks[TYPES] = new String[] {"asset", "file", "live", "feed"};
    }

    private static String prefix(String screen) {
        // The trailing dot lets actions and broadcasts be appended directly, and status() strips
        // it for the preferences name.
        return "com.evnotro.gurisongs." + screen + ".PlaylistManager.";
    }

    /** The source list as the screens build it before an EXPAND. */
    private Playlist.PlaylistExpander source(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = screen + "/playlist_1";
        expander.ownerClassName = "com.evnotro.gurisongs." + screen;
        return expander;
    }

    /**
     * LOAD job for the screen's default file, with the max age in milliseconds.
     */
    private static Intent load(String screen, long maxAge) {
        return new Intent(prefix(screen) + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The resource ids act as indexes into tracks, and FILENAME is where the expanded list is
     * saved when asked.
     */
    private static Intent expand(String screen) {
        return new Intent(prefix(screen) + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES)
                .putExtra(EXTRA + "TITLES_RES_ID", TITLES).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /**
     * manager() builds a new instance for every call, so jobs started this way share no queue,
     * only the static slot.
     */
    private Intent run(String screen, Intent intent, String broadcast) throws Exception {
        manager(screen).onStartCommand(intent, 0, 1);
        return awaitBroadcast(screen, broadcast);
    }

    /** Lets the main looper deliver the managers' broadcasts until the one named arrives. */
    private Intent awaitBroadcast(String screen, String broadcast) throws InterruptedException {
        // The test fails after ten seconds, with the broadcasts seen so far in the message.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the queued receivers on this thread, so received is changed here only.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix(screen) + "broadcast." + broadcast)) {
                    // The method returns right after the removal, so the loop's iterator is never
                    // advanced after the list changes.
                    received.remove(intent);
                    return intent;
                }
            }
            assertTrue("no " + broadcast + " from " + screen + " in " + received, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private IntentService manager(String screen) {
        IntentService manager;
        switch (screen) {
            // Each manager is an anonymous subclass that returns arrays, so its string arrays come
            // from tracks.
            case "Audio276185": manager = new Audio276185_PlaylistManager() { public Resources getResources() { return arrays; } }; break;
            case "Audio276206": manager = new Audio276206_PlaylistManager() { public Resources getResources() { return arrays; } }; break;
            case "Audio276227": manager = new Audio276227_PlaylistManager() { public Resources getResources() { return arrays; } }; break;
            case "Audio276262": manager = new Audio276262_PlaylistManager() { public Resources getResources() { return arrays; } }; break;
            case "Audio276313": manager = new Audio276313_PlaylistManager() { public Resources getResources() { return arrays; } }; break;
            default: manager = new Audio276317_PlaylistManager() { public Resources getResources() { return arrays; } };
        }
        // create() runs onCreate before any job is sent; no start intent is given.
        return ServiceController.of(manager, null).create().get();
    }

    private String status(String screen) {
        // The preferences file is named by the prefix without its trailing dot.
        return app.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), 0).getString("STATUS", null);
    }

    private Playlist.PlaylistLoader loader(String screen) throws Exception {
        // Reads the screen's default file from disk, without going through a manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, screen + "_playlist.json");
        return loader;
    }

    /** The managers' static hand-over slot: setCurrentPlaylist, or setLoadedPlaylist in 206 and 262. */
    private static void setCurrent(String screen, Playlist playlist) throws Exception {
        // The name is a regex that matches either setter.
        call(screen, "set(Current|Loaded)Playlist", playlist);
    }

    private static Playlist current(String screen) throws Exception {
        return (Playlist) call(screen, "get(Current|Loaded)Playlist");
    }

    private static Object call(String screen, String name, Object... args) throws Exception {
        // Static methods are invoked with a null receiver; the first declared method whose name
        // matches the regex is used, and a screen with none fails the test.
        for (Method m : Class.forName("com.evnotro.gurisongs." + screen + "_PlaylistManager").getDeclaredMethods()) {
            if (m.getName().matches(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError(name);
    }
}
