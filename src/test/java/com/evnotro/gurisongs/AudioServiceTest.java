/*
 * Drives AudioService under Robolectric by calling onStartCommand with its play, pause, next,
 * previous and stop actions, then checks the current item, the foreground notification and the
 * ordered state strings the service broadcasts. setUp registers the three track URIs with
 * ShadowMediaPlayer so each can be prepared, captures the shadow of every player created, and
 * listens locally for STATE_CHANGED and ERROR broadcasts, recording a state or an error message in
 * events. Every helper idles the main looper after acting, so queued player callbacks and
 * broadcasts are delivered before the next assertion.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Indexes 0 to 2 match the titles One, Two and Three given in threeTracks, and the tests pass
     * these indexes as TRACK_INDEX.
     */
    private static final String[] URIS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"};
    /**
     * Every received broadcast in arrival order; a STATE extra wins over the error message, so
     * each entry is either a state name or an error text.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    /**
     * Shadow of the newest MediaPlayer, replaced on every create; complete() fires its completion,
     * so it has to be the player of the track now playing.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo gives each source a 5000 ms duration and no preparation delay, so
            // preparing completes as soon as the looper is idled.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        playlist = threeTracks("Audio276185/playlist_1");
        service = Robolectric.buildService(AudioService.class).create().get();
        // The three filter changes belong together: a filter has to hold every category an intent
        // carries, so CATEGORY_DEFAULT is added for broadcasts that carry it.
        IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.broadcast.STATE_CHANGED");
        filter.addAction("com.evnotro.gurisongs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                events.add(state != null ? state : intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Builds the fixture list under the given id; ownerClassName is the activity the notification
     * reopens, as the first test asserts. Every track has an empty description and the type file.
     */
    private static Playlist threeTracks(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Songs");
        expander.ownerClassName = "com.evnotro.gurisongs.Audio276185";
        return expander.addTracks(URIS, new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"file", "file", "file"}).build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, for actions that work on the current track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 0);
        // Runs the preparation and local broadcasts queued by the command before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the current track; a track must have been started first so that lastPlayer is set.
     */
    private void complete() {
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeNextPreviousStopGiveTheStateSequence() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals("Two", service.getCurrentItem().title);
        // The notification's content PendingIntent is unwrapped to its saved Intent to see which
        // screen it reopens.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.evnotro.gurisongs.Audio276185", open.getComponent().getClassName());
        // The default of 0 differs from the expected -1, so the extra has to be present.
        assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getStopAction(), -1);

        // Each play or skip yields Preparing then Playing, while resuming the paused track yields
        // only Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        service.setPlaylist(playlist);
        // With no repeat mode set, finishing the last track (index 2) ends in Stopped.
        send(service.getPlayAction(), 2);
        complete();
        assertEquals("Stopped", events.get(events.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 0 after completion and keeps playing.
        send(service.getPlayAction(), 0);
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", events.get(events.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from index 2 back to index 0.
        send(service.getPlayAction(), 2);
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getCurrentItem().title);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // After the shuffle, the item at position 1 is expected to follow position 0, so
        // completion follows the shuffled order.
        AudioItem second = playlist.getItem(1);
        send(service.getPlayAction(), 0);
        complete();
        assertEquals(second, service.getCurrentItem());
        assertEquals("Playing", events.get(events.size() - 1));
    }

    @Test
    public void unplayableTrackIsReportedAndSkippedUntilAllHaveFailed() {
        // Only track Two fails, so playing index 1 reports the error, then prepares and plays
        // index 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("bad"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Unable to play Two", "Preparing", "Playing"), events);
        assertEquals("Three", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        events.clear();
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("bad"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("bad"));
        // Reset so the failure counted in the first half does not carry into this run.
        service.errorCount = 0;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 0);
        // Even with ALL_TRACKS, the service gives up after one failure per track, three in all,
        // and does not wrap forever.
        assertEquals(Arrays.asList("Preparing", "Unable to play One", "Preparing", "Unable to play Two",
                "Preparing", "Unable to play Three", "Stopped"), events);
    }

    @Test
    public void playForAnotherListLoadsItThroughTheManager() {
        service.setPlaylist(playlist);
        Context context = RuntimeEnvironment.getApplication();
        // A PLAY for a list other than the current one, carrying the manager prefix its broadcast
        // names are built from and a PendingIntent that the service fires to load the list.
        Intent intent = new Intent("com.evnotro.gurisongs.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", 2)
                .putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", "Audio276206/playlist_2")
                .putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX", "com.evnotro.gurisongs.Audio276206.PlaylistManager.")
                .putExtra("com.evnotro.gurisongs.extra.TITLE", "Three")
                .putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, new Intent("load", null, context, AudioService.class), 0));
        service.onStartCommand(intent, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The load PendingIntent was sent, and shows up as the next started service with action
        // load.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        Playlist loaded = threeTracks("Audio276206/playlist_2");
        // playlistLoaded hands over the list, and the PLAYLIST_LOADED broadcast named from the
        // prefix tells the service to take it up.
        AudioService.playlistLoaded(loaded);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(loaded, service.getPlaylist());
        assertEquals("Three", service.getCurrentItem().title);
        // Two Preparing states but only one Playing, which belongs to track Three of the loaded
        // list.
        assertEquals(Arrays.asList("Preparing", "Preparing", "Playing"), events);

        // The list its manager last expanded is taken up at once.
        Playlist expanded = threeTracks("Audio276185/playlist_1");
        AudioService.playlistExpanded(expanded);
        // No looper idle and no broadcast follow, so the swap has to happen inside onStartCommand.
        service.onStartCommand(new Intent(intent).putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", expanded.id), 0, 0);
        assertEquals(expanded, service.getPlaylist());
    }
}
