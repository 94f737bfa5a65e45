package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio276317's own mend, run from the launcher as AudioScreenTest runs the shared jobs: each
 * track-info error path closes the "getting track info" progress dialog. The screen's list is the
 * one its manager loads from the saved playlist file written here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276317Test {
    private static final String SONG = "http://localhost:8089/Audio276317/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<Audio276317> controller;
    private Audio276317 screen;

    @Before
    public void setUp() throws Exception {
        bindable(AudioService.class, "com.evnotro.gurisongs.audio.action.START");
        bindable(AudioCacheService.class, "com.evnotro.gurisongs.AudioCache.action.START");
        // The list the manager loads: an asset the APK lacks, a remote file, a packaged asset.
        Playlist saved = new Playlist.PlaylistExpander("Audio276317/playlist_760364_679314_276317", "Songs")
                .addTracks(new String[] {"missing.wav", SONG, "silence.wav"},
                        new String[] {"Missing", "Remote song", "Silence"}, new String[] {"", "", ""},
                        new String[] {"asset", "file", "asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio276317_playlist.json");
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one per process: the screen's and the services' receivers go.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    @Test
    public void trackInfoErrorsCloseTheProgressDialog() {
        open();
        select(0, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_could_not_read_file, "missing.wav"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        select(1, R.string.audio_context_menu_track_info);
        await(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals(app.getString(R.string.error_could_not_fetch_info), ShadowToast.getTextOfLatestToast());

        // The progress dialog put up with no track picked.
        screen.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.could_not_get_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        // A track that can be read still gets its info dialog.
        select(2, R.string.audio_context_menu_track_info);
        await(() -> shadowOf(screen).getDialogById(2) != null);
        assertEquals("Silence", ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)).getText());
    }

    // ---- the host's part and helpers

    private <T extends Service> void bindable(Class<T> type, String action) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
    }

    /** The launcher, a tap on the screen's row, the screen from the intent it starts, its list. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows).performItemClick(5);
        controller = Robolectric.buildActivity(Audio276317.class, shadowOf(launcher).getNextStartedActivity());
        screen = controller.setup().get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    /** Runs the main looper and the services started meanwhile until nothing more is started. */
    private void settle() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                services.computeIfAbsent(intent.getComponent().getClassName(), this::build)
                        .withIntent(intent).startCommand(0, 1);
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

    private android.view.View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** A long press on the row, then its context menu entry with the given title. */
    private void select(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(app.getString(title))) {
                screen.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(title));
    }
}
