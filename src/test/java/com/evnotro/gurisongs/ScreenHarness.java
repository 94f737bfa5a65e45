/*
 * Drives a screen's tests end to end. setUp starts a local HTTP server and routes every URL
 * through it with a default proxy, makes every media source report three minutes, and binds the
 * two audio services. open or launch then builds the screen, and settle, await and later run the
 * main looper and any services started meanwhile until the test's condition holds. Subclasses pass
 * their screen's name and launcher row, and read rows, dialogs and views through the helpers.
 * tearDown must run last: it ends the screen, waits out its playlist work and destroys the
 * services, and only then restores the proxy and stops the server.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the audio screens' tests, each screen run from the launcher: MainActivity, a
 * tap on the screen's row, the screen built from the intent that tap starts. AudioService and
 * AudioCacheService are the real ones, bound as the screens bind them; the services a screen
 * starts are run as the system would run them. The lists' network tracks are served from
 * 127.0.0.1. After each test the screen, the services and the server go.
 */
public abstract class ScreenHarness {

    private static final String FEED = "<rss><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:8089%1$sepisode1.mp3\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8089%1$sepisode2.mp3\"/></item>"
            + "</channel></rss>";

    /**
     * Also forms the name of the PlaylistManager status preferences that tearDown polls.
     */
    protected final String name;
    /**
     * Position in MainActivity's list that launch() clicks.
     */
    private final int launcherRow;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and shared by bindable and settle, so a start reaches the instance that
     * is already bound, and tearDown destroys each service once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every intent passed to startService, in order, including SetRingtoneService ones that are
     * recorded but never run.
     */
    protected final List<Intent> started = new ArrayList<>();
    /**
     * Kept so that tearDown can put the process-wide default back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private HttpServer server;
    /** Set: the server holds a track's download after its first bytes until released. */
    protected volatile CountDownLatch hold;
    protected AudioService audio;
    protected AudioCacheService cache;
    /**
     * Null until a launch, and tearDown then skips the screen's shutdown.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;

    protected ScreenHarness(String name, int launcherRow) {
        this.name = name;
        this.launcherRow = launcherRow;
    }

    @Before
    public void setUp() throws Exception {
        // The lists' network tracks: a file, a feed of two episodes, or the SHOUTcast statistics
        // page "/7.html" of a live stream.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path reaches this one handler, with its body taken from page().
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = page(path);
            // Paths ending in 'l', as .xml and .html do, go out as text/xml and everything else as
            // audio/mpeg, so /7.html is sent as text/xml too.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("l") ? "text/xml" : "audio/mpeg");
            // A length of 0 makes the response chunked, so a held download can keep writing after
            // its first bytes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
                // While hold is set, an .mp3 sends its text body and flushes it. It then waits up
                // to 10 seconds for the latch, going on anyway when that runs out, and sends 1000
                // zero bytes more.
                if (hold != null && path.endsWith(".mp3")) {
                    out.flush();
                    hold.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        // With the default executor every exchange would run on the server's single dispatcher
        // thread, and a held download would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The lists name http://localhost:8089/...; this server answers for it as their proxy, on
        // a free port, so that builds running side by side do not compete for 8089.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // The default selector is process-wide: every URI, localhost:8089 included, goes to the
        // local server until tearDown restores the old selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Every data source the shadow player opens reports 180000 ms (three minutes) and prepares
        // without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The actions must be the ones the screens bind with, since the binder is registered for
        // exactly that intent.
        audio = bindable(AudioService.class, "com.evnotro.gurisongs.audio.action.START");
        cache = bindable(AudioCacheService.class, "com.evnotro.gurisongs.AudioCache.action.START");
    }

    /** The body served for a path; a screen's own test may serve another. */
    protected String page(String path) {
        // The status line is what RemoteInfoTask parses. Read as TrackInfoTaskTest shows, it gives
        // 3 listeners, online, peak 10, max 100, 7 unique, 128 kbps and "Night show".
        return path.endsWith("/7.html") ? "<html><body>3,1,10,100,7,128,Night show</body></html>"
                : path.endsWith("/feed.xml") ? String.format(FEED, path.replace("feed.xml", ""))
                : "audio of " + path;
    }

    @After
    public void tearDown() {
        // The screen goes, and its manager's work ends while the tracks are still served.
        if (controller != null) {
            // The activity goes through the rest of its lifecycle, so its own teardown runs before
            // the services are destroyed.
            controller.pause().stop().destroy();
            String status = "com.evnotro.gurisongs." + name + ".PlaylistManager";
            // An unset STATUS reads as the empty string, which matches none of the three, so a
            // screen that never saved a status passes at once; await fails the test after 10
            // seconds.
            await(() -> !app.getSharedPreferences(status, Context.MODE_PRIVATE).getString("STATUS", "")
                    .matches("LOADING|EXPANDING|SAVING"));
        }
        // LocalBroadcastManager is one per process: the services' receivers go with them.
        for (ServiceController<? extends Service> service : services.values()) {
            // Covers both the bound services and those that settle built.
            service.destroy();
        }
        // Undoes setUp's process-wide proxy change before the server goes.
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }

    /**
     * Creates the service once and records it so that settle reuses it. It tells the shadow
     * application to hand out this service's onBind binder whenever bindService is called with
     * this intent's component, and returns the same instance to the test.
     */
    private <T extends Service> T bindable(Class<T> type, String action) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
        return service.get();
    }

    /** The launcher, a tap on this screen's row, the screen from the intent it starts, its list. */
    protected void open() {
        launch();
        // The list fills asynchronously, so the wait ends only once the adapter has at least one
        // row.
        await(() -> rows() > 0);
    }

    protected void launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's content view must hold a ListView as its first child; otherwise the cast
        // fails.
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows).performItemClick(launcherRow);
        // getNextStartedActivity gives null if the tap started nothing, and launch(Intent) then
        // throws a NullPointerException.
        launch(shadowOf(launcher).getNextStartedActivity());
    }

    protected void launch(Intent intent) {
        try {
            // The activity class is the one the intent names, so this path serves any screen,
            // whether the launcher or a test's own intent opens it.
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup runs create, start and resume and makes the view visible, so the list exists when
        // this returns.
        screen = controller.setup().get();
    }

    /** Runs the main looper and the services started meanwhile until nothing more is started. */
    protected void settle() {
        // Idling can start services, and a started service can post more main-thread work, so
        // rounds repeat until one starts nothing.
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                started.add(intent);
                String type = intent.getComponent().getClassName();
                // SetRingtoneService is recorded but not run, which leaves its file copy to its
                // own test.
                if (!type.equals(SetRingtoneService.class.getName())) {
                    // The start id is the running count of starts: the first start gets 1 and each
                    // later one a higher id.
                    services.computeIfAbsent(type, this::build).withIntent(intent).startCommand(0, started.size());
                }
            }
        }
    }

    private ServiceController<? extends Service> build(String type) {
        try {
            // The service is only created here, since settle delivers the intent; onCreate
            // therefore runs once per class for the whole test.
            return Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until done holds; background work (downloads, track info) takes real time. */
    protected void await(BooleanSupplier done) {
        // The deadline is wall time, not looper time, because downloads and track info run on real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        // It settles before the first check, so work already queued counts; between checks it
        // sleeps 5 ms to let those threads progress.
        for (settle(); !done.getAsBoolean(); settle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void later(Duration time) {
        // Advances the main looper's clock by time and runs what was posted with delays inside it;
        // settle then handles what that work started.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    private int position(AudioItem.Source source) {
        // The first row with that source wins; a list without one fails the test.
        for (int i = 0; i < rows(); i++) {
            if (item(i).source == source) {
                return i;
            }
        }
        throw new AssertionError("no " + source + " track");
    }

    protected int asset() {
        return position(AudioItem.Source.ASSET);
    }

    protected int file() {
        return position(AudioItem.Source.FILE);
    }

    protected int live() {
        return position(AudioItem.Source.LIVE);
    }

    protected AudioItem item(int position) {
        // The adapter must be a PlaylistAdapter; otherwise the cast fails.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    protected Dialog choose(int position, int group) {
        // The context menu is never shown: the entry goes straight to the screen's handler.
        screen.onContextItemSelected(entry(position, group));
        // Taken before settling, so it is the dialog present right after the selection: possibly
        // an earlier one, or null when none was ever shown.
        Dialog shown = ShadowDialog.getLatestDialog();
        settle();
        return shown;
    }

    /** The entry of the group in the row's context menu. */
    protected MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the menu as a long press would; its view must exist, which row() ensures.
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // When several entries share the group, the last one is chosen.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry " + group + " for row " + position, chosen);
        return chosen;
    }

    protected TextView awaitTrackInfo() {
        // The dialog is looked up afresh each round, and it counts only once it is showing and
        // holds a title_text view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
    }

    protected void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    protected String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    protected RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    protected int rows() {
        // Zero while the screen has not set its adapter.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    protected View row(int position) {
        list().scrollToPosition(position);
        later(Duration.ofMillis(20)); // a frame, for the list's layout
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and itemView
        // then throws a NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tap(int position) {
        row(position).performClick();
        settle();
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected String title(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position).title;
    }

    protected int resource(String type, String entry) {
        // getIdentifier gives 0 when no such resource exists.
        return app.getResources().getIdentifier(entry, type, app.getPackageName());
    }
}
