/*
 * Runs the playback lifecycle. Commands arrive through onStartCommand or a bound ServiceBinder,
 * each track is prepared asynchronously on a fresh MediaPlayer, and onPrepared, onCompletion and
 * onError move along the Playlist cursor. State, track, text and position changes go out as local
 * broadcasts, and the service sits in the foreground only while Playing. A PLAY for a list it does
 * not hold takes the static loaded or expanded list, or sends the caller's load PendingIntent and
 * waits in loadReceiver. stop releases the player and ends the service.
 */
package com.evnotro.gurisongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the playlist a screen hands over with android.media.MediaPlayer: asset tracks from the
 * APK's assets, cached files through AudioCacheService's records, remote files and live streams
 * by URL. It takes the actions START, PLAY, PAUSE, STOP, PREVIOUS and NEXT and reports to the
 * screens by local broadcasts. While it plays, a notification opens the screen that owns the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.evnotro.gurisongs.audio.action.";
    private static final String EXTRA = "com.evnotro.gurisongs.extra.";
    private static final String BROADCAST = "com.evnotro.gurisongs.broadcast.";
    private static final String CHANNEL_ID = "AudioService";
    private static final int NOTIFICATION_ID = 276185;

    /**
     * The list a playlist manager last loaded, and the list it last expanded. They are written on
     * the managers' worker threads; a PLAY for a list the service does not hold takes up the
     * expanded list, else the loaded one, when its id matches.
     */
    static volatile Playlist loadedPlaylist, expandedPlaylist;

    public static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void playlistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    /**
     * Tracks that failed one after another. Each failure skips to the next track until every
     * track of the list has failed; the screens set it to 0 with each command and hand-over.
     */
    public int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Starts as Stopped; setState is the only place it changes, and each change is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Decides whether onPrepared starts playback. play and playCurrent set it and pause clears it,
     * so a PAUSE while a track is preparing leaves that track Paused once it is ready.
     */
    private boolean autoResume;
    /**
     * Set by each prepare: true when the track plays from its URL rather than from an asset or a
     * cached file.
     */
    private boolean streaming;
    /**
     * Echoed in every STATE_CHANGED broadcast; each bind or command that carries PLAYER_TYPE
     * replaces it, and one without it keeps the old value.
     */
    private int playerType;
    private String nowPlayingText = "";
    /**
     * Filled when a load request is sent, and read by loadReceiver when the manager answers.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    // The manager's answer to the LOAD that a PLAY for another list sent.
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered first, so each request is answered once. PLAYLIST_NOT_LOADED, and a
            // null intent from a cancelled request, end in the same error branch as a list whose
            // id does not match.
            broadcastManager.unregisterReceiver(this);
            Playlist loaded = loadedPlaylist;
            // A list with another id, such as one loaded for an older request, is refused, so only
            // the pending id starts playing.
            if (loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
                playlist = loaded;
                play(pendingIndex);
            } else {
                broadcastError();
                setState(PlaybackState.Stopped);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here; every broadcast, the receiver registrations and onDestroy depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind; PLAYER_TYPE is kept when the intent lacks it.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing. START_NOT_STICKY keeps the system from restarting
        // the service with a null intent after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // The default index is the list's current index, or 0 when no list is held.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Example: holding list a, a PLAY with id b goes to loadPlaylist, while a PLAY
                // with id a or with no id plays from the held list.
                if (id != null && (playlist == null || !id.equals(playlist.id))) {
                    loadPlaylist(intent, id, index);
                } else {
                    play(index);
                }
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction()) && playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                playCurrent();
            } else if (action.equals(getPreviousAction()) && playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager ignores a receiver that is not registered, so this is harmless
        // when no load is pending.
        broadcastManager.unregisterReceiver(loadReceiver);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * PLAY for a list the service does not hold: the list the manager last expanded or loaded is
     * taken when it is that list; else the PLAYLIST_LOAD_INTENT asks the manager to load it, and its
     * PLAYLIST_LOADED broadcast (under PLAYLIST_MANAGER_PREFIX) starts the track.
     */
    private void loadPlaylist(Intent intent, String id, int index) {
        // The expanded list wins when its id matches; otherwise the loaded list is tried. For
        // example, expanded b and loaded a with id b take the expanded list.
        Playlist expanded = expandedPlaylist, loaded = expanded != null && id.equals(expanded.id) ? expanded : loadedPlaylist;
        if (loaded != null && id.equals(loaded.id)) {
            playlist = loaded;
            play(index);
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without both extras the request is dropped, and the current playback goes on unchanged.
        if (loadIntent == null || prefix == null) {
            return;
        }
        // The current track is released before waiting, and Preparing is broadcast with the TITLE
        // extra as the now-playing text.
        releasePlayer();
        pendingPlaylistId = id;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        setNowPlayingText(title != null ? title : "");
        setState(PlaybackState.Preparing);
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a single registration. A second load request overwrites
        // pendingPlaylistId and pendingIndex, so only the latest one plays.
        broadcastManager.unregisterReceiver(loadReceiver);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is answered at once as a failed load. It ends in the error
            // broadcast and Stopped, unless loadedPlaylist has meanwhile become this list.
            loadReceiver.onReceive(this, null);
        }
    }

    /** Resumes the paused or preparing track at index, else starts the track; -1 starts the first. */
    private void play(int index) {
        // A missing or empty list makes PLAY do nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Any index isValidIndex rejects, such as -1 or one past the end, falls back to the first
        // track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        autoResume = true;
        // With the same index and the same track on a live player, only a Paused track resumes. A
        // Preparing one keeps preparing, now with autoResume set, so it starts when ready; a
        // Playing one is left alone.
        if (player != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    // The track at the cursor after next or previous; no track left stops.
    private void playCurrent() {
        // When advance or previous have left the cursor off the list, the service stops.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            autoResume = true;
            prepare(playlist.currentItem());
        } else {
            stop();
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The uri is shown when the track has no title.
        setNowPlayingText(item.title != null ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            String cached = getCachedPath(item.uri);
            // Example: a FILE track whose cached file has been deleted has no cached path, so it
            // streams from its URL.
            streaming = !item.isAsset() && cached == null;
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder; for example, folder audio and
                // uri a.mp3 open audio/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor by now, so it is closed here.
                fd.close();
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
            // The result arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            // Set-up failures, such as a missing asset or a bad URL, go through onError, so they
            // count in errorCount and skip to the next track like playback errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** @return the file AudioCacheService holds for uri, or null when it is not cached */
    static String getCachedPath(String uri) {
        // Only the map registered as audio_cache.dat is consulted; a track recorded in another
        // cache file is not found here.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cacheMap != null && cacheMap.isCached(uri) ? cacheMap.getPath(uri) : null;
        // A record whose file no longer exists counts as not cached, so the URL is used.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares resets the count, so only failures in a row add up.
        errorCount = 0;
        if (autoResume) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** The next track as Playlist.advance says; ONE_TRACK plays the same track again. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK the cursor stays put, and playCurrent prepares the same item again from
        // the start on a new player.
        if (playlist != null && playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        }
        playCurrent();
    }

    /** Reports the track and goes on with the next one until every track has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError();
        // Example: with three tracks that all fail, the first and second errors skip ahead, and
        // the third makes errorCount 3, which is not below 3, so the service stops.
        if (playlist != null && ++errorCount < playlist.size()) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            playCurrent();
        } else {
            stop();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void pause() {
        // Cleared even while Preparing, so a track still being prepared stays Paused when ready.
        autoResume = false;
        // Only Playing can pause, and then a prepared player exists.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no client is still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // Foreground with the notification only while Playing; any other state removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError() {
        Intent intent = new Intent(BROADCAST + "ERROR");
        // The message names the track being played or prepared at the time.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    // Its tap opens the screen that owns the playlist, which reads these launch extras.
    private android.app.Notification buildNotification() {
        // Channels exist only from API 26; creating the same channel again on each build is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Without an owner class name the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("AutoPlayTrack", -1)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification refreshes the
            // extras of the same PendingIntent; SINGLE_TOP reuses the owner screen when it is
            // already on top.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list; a track already playing goes on until the next command. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false: a track still preparing does not start by itself when it is ready. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return player != null;
    }

    /** @return true while no track is ready to play: stopped, or preparing one */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** @return true when the current track plays from a URL, not from an asset or the cache */
    public boolean isStreaming() {
        // streaming keeps its value from the last prepare, so it is reported only while a player
        // exists.
        return player != null && streaming;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** @return ms, -1 when no track is prepared */
    public int getPosition() {
        // The player is asked only while Playing or Paused, when it is prepared; Preparing and
        // Stopped give -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** @return ms, -1 when no track is prepared */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeking is ignored unless the track is prepared; POSITION_CHANGED reports the requested
        // position right after the seek is issued.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is dropped, not kept for the next one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
