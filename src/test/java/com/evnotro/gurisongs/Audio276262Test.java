package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio276262's own track-info path, which AudioScreenTest's shared jobs do not take: a live stream
 * whose statistics page is no statistics list. The screen is opened from the launcher as there;
 * its list's network tracks are served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276262Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private final AtomicInteger statisticsAsked = new AtomicInteger();
    private HttpServer server;
    private int startIds;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws IOException {
        // The feed of the list, audio, and for the live stream a "/7.html" page without a body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/feed.xml") ? "<rss><channel><item><title>Episode 1</title>"
                    + "<enclosure url=\"http://localhost:8089/Audio276262/episode1.mp3\"/></item></channel></rss>"
                    : path.endsWith("/7.html") ? "<html>Server busy</html>" : "audio of " + path;
            if (path.endsWith("/7.html")) {
                statisticsAsked.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The list names http://localhost:8089/...; this server answers for it as its proxy.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        bindable(AudioService.class, "com.evnotro.gurisongs.audio.action.START");
        bindable(AudioCacheService.class, "com.evnotro.gurisongs.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        await(() -> !app.getSharedPreferences("com.evnotro.gurisongs.Audio276262.PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "").matches("LOADING|EXPANDING|SAVING"));
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }

    @Test
    public void liveStreamWithoutStatisticsShowsItsTitleAloneAndIsNotAskedAgain() {
        open();
        int live = -1;
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).source == AudioItem.Source.LIVE) {
                live = i;
            }
        }
        for (int time = 1; time <= 2; time++) {
            trackInfo(live);
            await(() -> ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals(item(live).title, ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(item(live).description,
                    ((TextView) shown.findViewById(R.id.description_text)).getText().toString());
            // Asked once: the failed stream is remembered.
            assertEquals(1, statisticsAsked.get());
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            // A device prepares a managed dialog on every show, Robolectric only when it creates it.
            screen.removeDialog(2);
        }
    }

    // ---- the host's part and helpers, as in AudioScreenTest

    private void bindable(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
    }

    /** The launcher, a tap on this screen's row (the fourth), the screen from that intent, its list. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows).performItemClick(3);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio276262.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio276262.class, intent);
        screen = controller.setup().get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    /** Picks "Track info" from the row's context menu. */
    private void trackInfo(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(chosen);
        screen.onContextItemSelected(chosen);
    }

    /** Runs the main looper and the services started meanwhile until nothing more is started. */
    private void settle() {
        for (boolean more = true; more; ) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                services.computeIfAbsent(intent.getComponent().getClassName(), this::build)
                        .withIntent(intent).startCommand(0, ++startIds);
            }
        }
    }

    private ServiceController<? extends Service> build(String type) {
        try {
            return Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until done holds; the manager and the statistics lookup take real time. */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (settle(); !done.getAsBoolean(); settle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }
}
