/*
 * Exercises AudioCacheService inside Robolectric against a local HttpServer whose paths decide the
 * answer. Ordinary paths return "audio of <path>", /missing paths a 404, and /slow paths part of
 * the body and then wait on the release latch. Tests send action intents or call the bound
 * service, start each service it asks for by hand with runNext, and wait for its local broadcasts,
 * which the listener collects in heard. The cache map registry is static, so tearDown and restart
 * clear the file names the tests use.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService through its intents and bound calls as the screens do, against a
 * server on 127.0.0.1. The services it starts are run as the system would (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that, with a suffix such as DOWNLOAD or FILE, form the service's actions, broadcast
     * actions and extra keys.
     */
    private static final String ACTION = "com.evnotro.gurisongs.AudioCache.action.";
    private static final String CACHE = "com.evnotro.gurisongs.AudioCache.broadcast.";
    private static final String LOADER_LOADED = "com.evnotro.gurisongs.AudioCacheLoader.broadcast.LOADED";
    private static final String EXTRA = "com.evnotro.gurisongs.extra.";

    /**
     * Holds every /slow response mid-body until counted down; tearDown counts it down too, so no
     * server thread is left waiting out its 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts in the order received; await takes out what it matches, so one broadcast never
     * satisfies two waits.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // /missing* is refused; /slow* sends its first bytes and the rest once released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // Length -1 sends the 404 with no body; the refused-download test expects "404" in
                // the error message.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 streams the body chunked, so /slow can write it in two parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("audio of " + path).getBytes());
                if (path.startsWith("/slow")) {
                    // The flush lets the first bytes reach the downloader while the rest is held
                    // back.
                    out.flush();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                }
            } catch (InterruptedException ignored) {
            }
        });
        // A pooled executor runs a held /slow exchange on its own thread instead of letting it
        // block every later request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 asks for any free port; base uses the one actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(LOADER_LOADED);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        // An intent matches only if every one of its categories is in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        start();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a held handler can finish.
        release.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // The static map registered under each file name would otherwise carry over into the next
        // test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio276185_cache.dat", null);
    }

    private void start() {
        // create() runs onCreate; binding then hands back the ServiceBinder whose serviceRef
        // reaches the live service instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = binder.serviceRef.get();
    }

    // A new process: the service and its registered maps are gone.
    private void restart(String filename) {
        controller.destroy();
        AudioCacheService.putCacheMap(filename, null);
        // Broadcasts from before the restart must not satisfy waits after it.
        heard.clear();
        start();
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        if (uri != null) {
            intent.putExtra(EXTRA + "FROM_URI", uri);
        }
        // Flags 0 and start id 1; SAVE_CACHE passes a null uri and so carries no FROM_URI extra.
        controller.withIntent(intent).startCommand(0, 1);
    }

    // Starts the service that the code asked for, as the system does.
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Robolectric only records startService calls, so this takes the oldest recorded intent,
        // checks it names the expected class, and creates and starts that service with it.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildService(type, next).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, idling the main looper first each time so posted
        // broadcasts and callbacks run before the check.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private Intent await(String action) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : heard) {
                if (intent.getAction().equals(action)) {
                    // Removal inside the for-each is followed at once by return, so iteration
                    // never continues over the changed list.
                    heard.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        runNext(FileDownloader.class);
        // The DOWNLOADED broadcast must name the same URI before the cache path is taken.
        assertEquals(uri, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        return service.getCachePath(uri);
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void downloadsTwoTracksOneAfterTheOtherAndPlaysWhenAsked() throws Exception {
        String first = base + "/one.mp3";
        // The pending intent the service fires after an autoplay download; the check on the next
        // started service below sees it.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("com.evnotro.gurisongs.audio.action.PLAY")
                .setClassName(app, "com.evnotro.gurisongs.AudioService"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", first).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        runNext(FileDownloader.class);
        assertEquals(first, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("audio of /one.mp3", read(service.getCachePath(first)));
        assertTrue(service.isCached(first));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(first).status);
        // The autoplay intent has been sent, so AudioService's PLAY is next in the started list.
        assertEquals("com.evnotro.gurisongs.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

        String second = base + "/two.mp3";
        // true means the download was queued; this one takes the same downloader path without
        // autoplay.
        assertTrue(service.enqueueDownload(second));
        runNext(FileDownloader.class);
        assertEquals(second, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("audio of /two.mp3", read(service.getCachePath(second)));
        assertTrue(service.isCached(second));
        // No autoplay was asked for the second track, so nothing further was started.
        assertNull(shadowOf(app).getNextStartedService());
        // With the queue empty, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadIsAnErrorWithTheMessage() throws Exception {
        String uri = base + "/missing.mp3";
        send("DOWNLOAD", uri);
        runNext(FileDownloader.class);
        // The broadcast carries the URI as FILE and the server's refusal in ERROR_MESSAGE.
        Intent error = await(CACHE + "ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsAlreadyInCacheAndLeavesNoNotification() throws Exception {
        String uri = base + "/one.mp3";
        String path = download(uri);
        // Asked again for a cached URI, the service answers with the existing path and starts no
        // downloader.
        send("DOWNLOAD", uri);
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        // With no active network, enqueueDownload refuses and the service never enters the
        // foreground.
        goOffline();
        assertFalse(service.enqueueDownload(base + "/one.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // Waiting for DOWNLOADING makes the cancel hit a transfer in progress.
        await(CACHE + "DOWNLOADING");
        service.cancelDownload(uri);
        // cancelDownload asked for a start of FileDownloader; that intent is delivered to the
        // running downloader with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Freeing the server lets the held transfer end.
        release.countDown();
        waitFor(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        String path = service.getCachePath(uri);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its ".part" file is left.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsEndAfterAnotherCacheFileIsSelected() throws Exception {
        service.selectFile("Audio276185_cache.dat");
        // The loader's ERROR answer is consumed here so later waits for ERROR cannot match it.
        runNext(AudioCacheLoader.class);
        await(CACHE + "ERROR");
        String slow = base + "/slow.mp3", refused = base + "/missing.mp3";
        send("DOWNLOAD", slow);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(CACHE + "DOWNLOADING");
        service.cancelDownload(slow);
        // A cancel and a refused download are now pending for the downloader when the shared file
        // is selected.
        send("DOWNLOAD", refused);
        // The screens' shared file: the cancel and the refusal answer after the switch.
        service.selectFile("audio_cache.dat");
        // Start ids 2 and 3 deliver the cancel and the refused download in the order they were
        // asked.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        release.countDown();
        waitFor(() -> shadowOf(service).isForegroundStopped());
        // After both end under the new file, the service queues again and re-enters the
        // foreground.
        assertTrue(service.enqueueDownload(slow));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedTrackEvenOffline() throws Exception {
        String uri = base + "/one.mp3";
        String path = download(uri);
        goOffline();
        send("DELETE", uri);
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void cacheSurvivesSaveAndLoadAndPreloadMergesTheOldFile() throws Exception {
        String old = base + "/old.mp3";
        String kept = base + "/kept.mp3";
        // A screen's own cache file from before.
        service.selectFile("Audio276185_cache.dat");
        runNext(AudioCacheLoader.class);
        await(CACHE + "ERROR");
        // Records for old are set by hand and then saved under the screen's own file name.
        service.setDownloaded(old, true);
        service.setStatus(old, CacheItem.CacheStatus.DOWNLOADED);
        service.setProgress(old, 42);
        send("SAVE_CACHE", null);
        runNext(AudioCacheSaver.class);
        assertEquals("Audio276185_cache.dat", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A screen starts: the shared file is selected and the old one merged into it.
        restart("Audio276185_cache.dat");
        service.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        await(CACHE + "ERROR");
        // kept exists only in the shared map, to show that the merge keeps it.
        service.setStatus(kept, CacheItem.CacheStatus.QUEUED);
        service.preload("Audio276185_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("Audio276185_cache.dat", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The merged-in file is deleted from storage once its contents are taken.
        waitFor(() -> !app.getFileStreamPath("Audio276185_cache.dat").exists());
        send("SAVE_CACHE", null);
        runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        restart("audio_cache.dat");
        // LOAD_CACHE comes before selectFile, so the file is already loaded when selected and no
        // second loader is started.
        controller.withIntent(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat")).startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        await(LOADER_LOADED);
        service.selectFile("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.isCached(old));
        // old's progress and kept's QUEUED status both survived the merge, the save and the
        // reload.
        assertEquals(42, service.getItem(old).progress);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(kept).status);
    }
}
