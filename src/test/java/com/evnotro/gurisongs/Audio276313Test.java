package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio276313's own track-info mends, from the launcher: a track whose info cannot be had closes
 * the "getting track info" dialog (3) with a message, and a live stream whose server gives no
 * statistics is not asked again. The jobs it shares with the other screens are in AudioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276313Test {

    private static final int TRACK_INFO = 6, ASSET = 0, FILE = 1, LIVE = 2, TRACK_INFO_DIALOG = 2, PROGRESS = 3;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio276313> controller;
    private Audio276313 screen;

    @Before
    public void setUp() {
        for (Class<? extends android.app.Service> type : new Class[] {AudioService.class, AudioCacheService.class}) {
            Intent intent = new Intent(type == AudioService.class ? "com.evnotro.gurisongs.audio.action.START"
                    : "com.evnotro.gurisongs.AudioCache.action.START", null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    Robolectric.buildService(type).create().get().onBind(intent));
        }
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows).performItemClick(4);
        controller = Robolectric.buildActivity(Audio276313.class, shadowOf(launcher).getNextStartedActivity());
        screen = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoThatCannotBeHadClosesTheProgressDialog() {
        // A harmless mistake: the asset is not in the APK.
        item(ASSET).uri = "missing.wav";
        trackInfo(ASSET);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.cannot_find_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(PROGRESS));

        // A remote file that is no audio file: a message, and no track-info dialog either.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(FILE).uri), new RuntimeException());
        trackInfo(FILE);
        assertNotNull(shadowOf(screen).getDialogById(PROGRESS));
        await(() -> shadowOf(screen).getDialogById(PROGRESS) == null);
        assertEquals(app.getString(R.string.could_not_load_metadata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(TRACK_INFO_DIALOG));
    }

    @Test
    public void liveStreamWithNoStatisticsListShowsItsTitleAndIsNotAskedAgain() throws IOException {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>no statistics here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            item(LIVE).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            trackInfo(LIVE);
            await(() -> shadowOf(screen).getDialogById(TRACK_INFO_DIALOG) != null);
            assertEquals(app.getString(R.string.could_not_load_metadata), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getDialogById(PROGRESS));
            assertEquals(item(LIVE).title, ((TextView) shadowOf(screen).getDialogById(TRACK_INFO_DIALOG)
                    .findViewById(R.id.title_text)).getText().toString());

            screen.removeDialog(TRACK_INFO_DIALOG);
            trackInfo(LIVE);
            await(() -> shadowOf(screen).getDialogById(TRACK_INFO_DIALOG) != null);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks Track info from its context menu. */
    private void trackInfo(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, for the list's layout
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == TRACK_INFO) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
