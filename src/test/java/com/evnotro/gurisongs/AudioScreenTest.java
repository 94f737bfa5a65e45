package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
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
import java.util.Arrays;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs the audio screens share, each run from the launcher: MainActivity, a tap on the
 * screen's row, the screen built from the intent that tap starts. AudioService and
 * AudioCacheService are the real ones, bound as the screens bind them; the services a screen
 * starts are run as the system would run them (the host's part). The lists' network tracks are
 * served from 127.0.0.1. A screen joins with one row in screens(); a job its list lacks (such as
 * refresh without a feed) is checked to be absent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /** Screen, its row in the launcher. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio276185", 0},
                {"Audio276206", 1},
                {"Audio276227", 2},
                {"Audio276262", 3},
                {"Audio276313", 4},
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
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private HttpServer server;
    /** Set: the server holds a track's download after its first bytes until released. */
    private volatile CountDownLatch hold;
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/7.html") ? "<html><body>3,1,10,100,7,128,Night show</body></html>"
                    : path.endsWith("/feed.xml") ? String.format(FEED, path.replace("feed.xml", ""))
                    : "audio of " + path;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("l") ? "text/xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
                if (hold != null && path.endsWith(".mp3")) {
                    out.flush();
                    hold.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The lists name http://localhost:8089/...; this server answers for it as their proxy, on
        // a free port, so that builds running side by side do not compete for 8089.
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        audio = bindable(AudioService.class, "com.evnotro.gurisongs.audio.action.START");
        cache = bindable(AudioCacheService.class, "com.evnotro.gurisongs.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // The screen goes, and its manager's work ends while the tracks are still served.
        if (controller != null) {
            controller.pause().stop().destroy();
            String status = "com.evnotro.gurisongs." + name + ".PlaylistManager";
            await(() -> !app.getSharedPreferences(status, Context.MODE_PRIVATE).getString("STATUS", "")
                    .matches("LOADING|EXPANDING|SAVING"));
        }
        // LocalBroadcastManager is one per process: the services' receivers go with them.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        ProxySelector.setDefault(systemProxies);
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

    @Test
    public void seekBarSeeksOnlyWhenTheUserDragsIt() {
        open();
        tap(file());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        settle();
        assertEquals(60000, audio.getPosition());
        assertEquals("1:00", text(R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, false);
        settle();
        assertEquals(60000, audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKept() {
        open();
        tap(file());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat))
                    .getDrawable()).getCreatedFromResId());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], audio.getRepeatMode());
        }

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        // Kept for the next time a screen opens.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() {
        open();
        // Nothing played yet: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        tap(file());
        shadowOf(screen).clickMenuItem(R.id.share);
        AudioItem playing = item(file());
        assertEquals(app.getString(R.string.listening_to, playing.title + " " + playing.uri), shared());
        choose(asset(), 4);
        assertEquals(app.getString(R.string.listening_to, title(asset())), shared());
    }

    @Test
    public void trackInfoOfALiveStreamAndOfAnAsset() {
        open();
        Dialog progress = choose(live(), 6);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TextView title = awaitTrackInfo();
        assertEquals(title(live()) + "\n\nNight show", title.getText().toString());
        String stats = dialogText(R.id.shoutcast_text);
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_status_online))
                && stats.contains(app.getString(R.string.metadata_current_listeners, 3, 7))
                && stats.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals(item(live()).description, dialogText(R.id.description_text));
        press(DialogInterface.BUTTON_POSITIVE);
        // A device prepares a managed dialog on every show, Robolectric only when it creates it.
        screen.removeDialog(2);
        // The asset's title tag names it as the list does; some screens show the tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, title(asset()));

        choose(asset(), 6);
        assertEquals(title(asset()), awaitTrackInfo().getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoStaysThroughARotation() {
        open();
        choose(live(), 6);
        awaitTrackInfo();
        controller.recreate();
        screen = controller.get();
        await(() -> rows() > 0);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(title(live()) + "\n\nNight show",
                ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsASoundThroughTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        allowWriteSettings(false);
        choose(asset(), 2);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertSound(asset(), RingtoneManager.TYPE_NOTIFICATION);

        // Allowed already: straight to the service.
        choose(file(), 3);
        assertSound(file(), RingtoneManager.TYPE_ALARM);
        choose(asset(), 1);
        assertSound(asset(), RingtoneManager.TYPE_RINGTONE);
        int sounds = started.size();
        choose(live(), 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(sounds, started.size());
    }

    @Test
    public void downloadsAndPlaysATrackThenDeletesItsFile() {
        open();
        String uri = item(file()).uri;
        choose(file(), 11);
        await(() -> cache.isCached(uri) && audio.isPlaying());
        assertEquals(title(file()), audio.getCurrentItem().title);
        assertEquals(app.getString(R.string.status_downloaded), ((TextView) row(file()).findViewById(R.id.status))
                .getText().toString());
        File file = new File(cache.getCachePath(uri));
        assertTrue(file.exists());
        choose(file(), 19);
        await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void cancelsAQueuedDownload() {
        hold = new CountDownLatch(1);
        open();
        String uri = item(file()).uri;
        choose(file(), 12);
        await(() -> cache.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        choose(file(), 13);
        hold.countDown();
        await(() -> cache.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void resetsTheProgressOfThePlayingAndOfAnotherTrack() {
        open();
        tap(file());
        later(Duration.ofSeconds(5));
        choose(file(), 18);
        assertTrue(audio.getPosition() < 1000);
        String other = item(asset()).uri;
        cache.setProgress2(other, 42);
        choose(asset(), 18);
        assertEquals(0, cache.getItem(other).progress);
    }

    @Test
    public void cacheRecordsAreSetRightWhenTheScreenComesBack() {
        open();
        String uri = item(file()).uri;
        cache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
        controller.pause().stop();
        controller.restart().start().resume();
        await(() -> cache.getItem(uri).status == CacheItem.CacheStatus.STOPPED);
    }

    @Test
    public void refreshesAnExpandableListWithASpinner() {
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        if (!expandable()) {
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        await(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(rows() > 0);
    }

    @Test
    public void notificationOpensTheScreenOnWhatPlays() {
        open();
        tap(file());
        controller.pause().stop().destroy();
        Intent intent = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        launch(intent);
        await(() -> rows() > 0);
        assertEquals(title(file()), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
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

    private int position(AudioItem.Source source) {
        for (int i = 0; i < rows(); i++) {
            if (item(i).source == source) {
                return i;
            }
        }
        throw new AssertionError("no " + source + " track");
    }

    private int asset() {
        return position(AudioItem.Source.ASSET);
    }

    private int file() {
        return position(AudioItem.Source.FILE);
    }

    private int live() {
        return position(AudioItem.Source.LIVE);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    private Dialog choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry " + group + " for row " + position, chosen);
        screen.onContextItemSelected(chosen);
        Dialog shown = ShadowDialog.getLatestDialog();
        settle();
        return shown;
    }

    private TextView awaitTrackInfo() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.evnotro.gurisongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent last() {
        return started.get(started.size() - 1);
    }

    private void assertSound(int position, int type) {
        Intent set = last();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem sent = set.getParcelableExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM");
        assertEquals(item(position).uri, sent.uri);
        assertEquals(name, set.getStringExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", -1));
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
