/*
 * Runs each shared audio-screen job once per screen listed in screens(), with ScreenHarness
 * opening the screen from its launcher row. The harness also supplies the audio and cache services
 * the jobs inspect. The jobs cover the list and title, the transport buttons and seek bar, shuffle
 * and repeat, sharing, track info, setting sounds, downloads and cache records, refresh and the
 * notification. A job a screen cannot offer is checked to be missing, as refresh is for a list
 * with no expandable entry.
 */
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs the audio screens share, each run from the launcher through ScreenHarness. A screen
 * joins with one row in screens(); a job its list lacks (such as refresh without a feed) is
 * checked to be absent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest extends ScreenHarness {

    /** Screen, its row in the launcher. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Adding a screen's name and launcher row here runs every job on it; the name keys the
        // resource look-ups below.
        return Arrays.asList(new Object[][] {
                {"Audio276185", 0},
                {"Audio276206", 1},
                {"Audio276227", 2},
                {"Audio276262", 3},
                {"Audio276313", 4},
                {"Audio276317", 5},
        });
    }

    /**
     * Player state names, compared through getState().name().
     */
    private static final String PLAYING = "Playing", PAUSED = "Paused";

    public AudioScreenTest(String name, int launcherRow) {
        super(name, launcherRow);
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
        // A feed entry shows as its two episodes, any other type as its own title: types
        // {"file","feed"} with titles {"A","F"} expect A, Episode 1, Episode 2.
        for (int i = 0; i < titles.length; i++) {
            expected.addAll(types[i].equals("feed") ? Arrays.asList("Episode 1", "Episode 2")
                    : Arrays.asList(titles[i]));
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            shown.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(expected, shown);
        // Nothing has played yet, so the track title is the no-track text and play is shown.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Up is shown, and leads back to the launcher, the screen's parent.
        AndromoActivity andromo = (AndromoActivity) screen;
        // DISPLAY_HOME_AS_UP is one bit of the display options.
        assertTrue((andromo.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), andromo.getSupportParentActivityIntent().getComponent().getClassName());

        // Stopped before the player service has answered, the screen lets go of it.
        controller.pause().stop().restart().stop();
        settle();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Inner and anonymous classes are named Outer$..., so this catches any connection
            // object the screen's own class created.
            assertFalse(connection.toString(), connection.getClass().getName().startsWith(screen.getClass().getName() + "$"));
        }
    }

    @Test
    public void tappedRowPlaysWithItsTitleAndTimes() {
        open();
        // Row 1 plays with a 3:00 total; after later() moves two seconds on, the elapsed time
        // reads 0:02.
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
        // Paused, the elapsed time flips each half second, hidden and then shown; playing, it
        // stays shown.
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
        // fromUser true is a drag, and it moves the player to 60000 ms, shown as 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        settle();
        assertEquals(60000, audio.getPosition());
        assertEquals("1:00", text(R.id.time_current));
        // With fromUser false the position must stay at 60000.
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
        // The mode is also written to the preferences under PLAYLIST_MODE.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each click moves to the next RepeatMode constant and wraps: i = 0 gives values()[1], and
        // i = 2 gives values()[0] with the off toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // Repeat-one has its own icon; all and off share one.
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
        // With nothing played, the text names the app; once a file plays it has title and URI.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        tap(file());
        shadowOf(screen).clickMenuItem(R.id.share);
        AudioItem playing = item(file());
        assertEquals(app.getString(R.string.listening_to, playing.title + " " + playing.uri), shared());
        // Menu entry 4 shares the chosen asset by title alone, without its URI.
        choose(asset(), 4);
        assertEquals(app.getString(R.string.listening_to, title(asset())), shared());
    }

    @Test
    public void trackInfoOfALiveStreamAndOfAnAsset() {
        open();
        // choose returns the progress dialog, which must be up while the lookup runs.
        Dialog progress = choose(live(), 6);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TextView title = awaitTrackInfo();
        // The stream's statistics add "\n\nNight show" to the title; 3 of 7 listeners and bitrate
        // 128 must appear in the statistics text.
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
        // An asset has no statistics, so that view is gone.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoStaysThroughARotation() {
        open();
        choose(live(), 6);
        awaitTrackInfo();
        // recreate() destroys and rebuilds the activity, so screen must be read again from the
        // controller.
        controller.recreate();
        screen = controller.get();
        await(() -> rows() > 0);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(title(live()) + "\n\nNight show",
                ((TextView) shown.findViewById(R.id.title_text)).getText().toString());

        // Rotated while an asset's info is still read: the restored progress dialog is prepared
        // again, as the system does, before the manager has handed the list back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.onContextItemSelected(entry(asset(), 6));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        // Getting the list back afterwards shows that dialog 3 was prepared without failing.
        await(() -> rows() > 0);
    }

    @Test
    public void setsASoundThroughTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // With writing settings refused, menu entry 2 first shows a dialog whose positive button
        // opens the system settings for this package.
        allowWriteSettings(false);
        choose(asset(), 2);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        // Allowed and returned with OK, the screen moves on to request storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // Entry 2 sets a notification sound, 3 an alarm and 1 a ringtone, each by starting
        // SetRingtoneService.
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
        // A live stream cannot be a sound: it gets only a toast, and no service is started.
        assertEquals(sounds, started.size());
    }

    @Test
    public void downloadsAndPlaysATrackThenDeletesItsFile() {
        open();
        String uri = item(file()).uri;
        // Entry 11 downloads and plays the file; entry 19 below deletes the cached copy.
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
        // Set before open(), and counted down only after entry 13's cancel.
        hold = new CountDownLatch(1);
        open();
        String uri = item(file()).uri;
        // Entry 12 queues the download; entry 13 cancels it.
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
        // Entry 18 resets progress: the playing track goes back to under a second after five
        // played, and another track's stored 42 drops to 0.
        choose(file(), 18);
        assertTrue(audio.getPosition() < 1000);
        String other = item(asset()).uri;
        cache.setProgress(other, 42);
        choose(asset(), 18);
        assertEquals(0, cache.getItem(other).progress);
    }

    @Test
    public void cacheRecordsAreSetRightWhenTheScreenComesBack() {
        open();
        String uri = item(file()).uri;
        // A PLAYING record left from before must read STOPPED once the screen starts again with
        // nothing playing.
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
        // While refreshing, the menu item carries an action view as its spinner; the view is
        // cleared when the refresh ends.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        await(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(rows() > 0);
    }

    @Test
    public void notificationOpensTheScreenOnWhatPlays() {
        open();
        tap(file());
        controller.pause().stop().destroy();
        // The intent saved in the notification's PendingIntent must reopen the screen on the
        // playing file, with pause shown.
        Intent intent = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        launch(intent);
        await(() -> rows() > 0);
        assertEquals(title(file()), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** The elapsed time's visibility after each of the next two half-second ticks. */
    private List<Integer> blinks() {
        List<Integer> seen = new ArrayList<>();
        // Each pass moves on 500 ms and then reads the visibility.
        for (int i = 0; i < 2; i++) {
            later(Duration.ofMillis(500));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    // ---- helpers of these jobs

    /** An expandable list arrives once its manager has loaded or expanded it. */
    private boolean expandable() {
        // The screen is expandable when Playlist.isExpandable says so for its type and file
        // arrays.
        return Playlist.isExpandable(app, resource("array", name + "_track_types"),
                resource("array", name + "_track_files"));
    }

    private String shared() {
        // Each share must start an ACTION_SEND activity; its EXTRA_TEXT is the shared text.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        // The preferences file where the screens keep PLAYLIST_MODE and REPEAT_MODE.
        return app.getSharedPreferences("com.evnotro.gurisongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this process's uid and package; MODE_ERRORED counts
        // as refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent last() {
        // The last intent in started; a sound check needs at least one.
        return started.get(started.size() - 1);
    }

    private void assertSound(int position, int type) {
        Intent set = last();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extras must name the chosen item's URI, the screen's name as folder and the sound
        // type; with -1 as the default, a missing type fails.
        AudioItem sent = set.getParcelableExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM");
        assertEquals(item(position).uri, sent.uri);
        assertEquals(name, set.getStringExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
