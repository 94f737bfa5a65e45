package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs the audio screens share, each run from the launcher: MainActivity, a tap on the
 * screen's row, the screen built from the intent that tap starts. AudioService and
 * AudioCacheService are the real ones, bound as the screens bind them; the services a screen
 * starts are run as the system would run them (the host's part). The network tracks are served
 * from 127.0.0.1. A screen joins with one row in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /** Screen, its row in the launcher. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio276185", 0},
                {"Audio276317", 5},
        });
    }

    private static final String PLAYING = "Playing", PAUSED = "Paused";
    private static final String FEED = "<rss><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:8089%1$sepisode1.mp3\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8089%1$sepisode2.mp3\"/></item>"
            + "</channel></rss>";

    private final String name;
    private final int launcherRow;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public AudioScreenTest(String name, int launcherRow) {
        this.name = name;
        this.launcherRow = launcherRow;
    }

    @Before
    public void setUp() throws Exception {
        // The lists' network tracks: a file, a feed of two episodes, or the SHOUTcast statistics
        // page "/7.html" of a live stream.
        server = HttpServer.create();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/7.html") ? "<html><body>3,1,10,100,7,128,Night show</body></html>"
                    : path.endsWith("/feed.xml") ? String.format(FEED, path.replace("feed.xml", ""))
                    : "audio of " + path;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("l") ? "text/xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        // The port the lists name; another build on this machine may hold it for a while.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 8089), 0);
                break;
            } catch (BindException e) {
                assertTrue("port 8089 stays busy", System.currentTimeMillis() < end);
            }
        }
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        audio = bindable(AudioService.class, "com.evnotro.gurisongs.audio.action.START");
        cache = bindable(AudioCacheService.class, "com.evnotro.gurisongs.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndPlaylist() {
        launch();
        if (expandable()) {
            // Before its manager has answered, an expandable screen has no playlist yet.
            screen.findViewById(R.id.next).performClick();
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }
        await(() -> rows() > 0);
        assertEquals(app.getString(resource("string", name + "_activity_title")), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(resource("array", name + "_track_titles"));
        String[] types = app.getResources().getStringArray(resource("array", name + "_track_types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            expected.addAll(types[i].equals("feed") ? Arrays.asList("Episode 1", "Episode 2")
                    : Arrays.asList(titles[i]));
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            shown.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(expected, shown);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysWithItsTitleAndTimes() {
        open();
        tap(1);
        assertEquals(PLAYING, audio.getState().name());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        later(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        tap(0);
        assertEquals(title(0), audio.getCurrentItem().title);
        assertEquals(title(0), text(R.id.track_title));
    }

    @Test
    public void transportButtonsDriveTheServiceAndThePausedTimeBlinks() {
        open();
        tap(0);
        click(R.id.pause);
        assertEquals(PAUSED, audio.getState().name());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), blinks());
        click(R.id.play);
        assertEquals(PLAYING, audio.getState().name());
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), blinks());
        click(R.id.next);
        assertEquals(title(1), audio.getCurrentItem().title);
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(0), audio.getCurrentItem().title);
        click(R.id.stop);
        assertEquals("Stopped", audio.getState().name());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The elapsed time's visibility after each of the next two half-second ticks. */
    private List<Integer> blinks() {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            later(Duration.ofMillis(500));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    // ---- the host's part and helpers

    private <T extends Service> T bindable(Class<T> type, String action) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
        return service.get();
    }

    /** The launcher, a tap on this screen's row, the screen from the intent it starts, its list. */
    private void open() {
        launch();
        await(() -> rows() > 0);
    }

    private void launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows).performItemClick(launcherRow);
        launch(shadowOf(launcher).getNextStartedActivity());
    }

    private void launch(Intent intent) {
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.setup().get();
    }

    /** Runs the main looper and the services started meanwhile until nothing more is started. */
    private void settle() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                started.add(intent);
                String type = intent.getComponent().getClassName();
                if (!type.equals(SetRingtoneService.class.getName())) {
                    services.computeIfAbsent(type, this::build).withIntent(intent).startCommand(0, started.size());
                }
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

    /** Settles until done holds; background work (downloads, track info) takes real time. */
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

    private void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** An expandable list arrives once its manager has loaded or expanded it. */
    private boolean expandable() {
        return Playlist.isExpandable(app, resource("array", name + "_track_types"),
                resource("array", name + "_track_files"));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int rows() {
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    private View row(int position) {
        list().scrollToPosition(position);
        later(Duration.ofMillis(20)); // a frame, for the list's layout
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String title(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position).title;
    }

    private int resource(String type, String entry) {
        return app.getResources().getIdentifier(entry, type, app.getPackageName());
    }
}
