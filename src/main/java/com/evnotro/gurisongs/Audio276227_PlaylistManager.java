package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evnotro.gurisongs.Playlist.PlaylistExpander;
import com.evnotro.gurisongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, saves and expands {@link Playlist} data in the background and reports the results
 * through local broadcasts.</p>
 */
public class Audio276227_PlaylistManager extends IntentService {
    // Action to load a new playlist.
    private static final String ACTION_LOAD_PLAYLIST =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.action.LOAD";

    // Action to expand the current playlist.
    private static final String ACTION_EXPAND_PLAYLIST =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.action.EXPAND";

    // Action to save a playlist.
    private static final String ACTION_SAVE_PLAYLIST =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.action.SAVE";

    // Cancel any running action.
    private static final String ACTION_CANCEL =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.action.CANCEL";

    // Extra specifying the filename to save or load.
    private static final String EXTRA_FILENAME = "com.evnotro.gurisongs.PlaylistManager.extra.FILENAME";

    // Extra specifying a max age for a file before it's considered stale.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra specifying whether to save a playlist after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras naming the string-array resources for track files, titles, descriptions and types.
    private static final String EXTRA_FILES_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast returned when a playlist is loaded.
    static final String BROADCAST_PLAYLIST_LOADED =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast returned when a playlist could not be loaded.
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast returned when a playlist expanded.
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast returned when a playlist is saved.
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Generic error message broadcast.
    static final String BROADCAST_ERROR =
        "com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.ERROR";

    // Extras carrying the status and the playlist id in broadcasts.
    static final String EXTRA_STATUS = "com.evnotro.gurisongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID";

    // Stores the current playlist, to be used by other methods and other broadcasts.
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    // LocalBroadcastManager for sending local broadcasts.
    private LocalBroadcastManager broadcaster;

    /*
     * Creates an intent that loads the given playlist file with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Build an intent with extras and/or data.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio276227_PlaylistManager.class);
        intent.putExtra(Audio276227_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to a one-day limit.
        intent.putExtra(Audio276227_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Load a playlist from an internal storage file.
     * @param filename The name of the file to load.
     * @param maxAgeMillis The maximum age of the file before considered stale.
     * @return The playlist itself, or <b>null</b> if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Make new instance of the loader object.
        loader = new PlaylistLoader();
        Playlist pl = null;

        if (loader != null) {
            try {
                // Get current time in milliseconds.
                long now = System.currentTimeMillis();

                // Read the playlist file.
                loader.load(this, filename);

                // Stop if loading was cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Status is left as the caller set it. onHandleIntent checks for cancellation
                    // next.
                    return pl;
                }
                else {
                    // Compare elapsed time and bail if it looks like the playlist data is too old.
                    long elapsedTime = now - loader.timestamp;
                    // This check only runs when maxAgeMillis > 0. A negative age means the file's
                    // modification time is ahead of the clock, and that also counts as stale. For
                    // example, with a limit of 86400000 and a file 90000000 ms old, the playlist
                    // is rejected.
                    if ((maxAgeMillis > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Create the new playlist object.
                    pl = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Let the audio service know about the loaded playlist.
                    AudioService.playlistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                // Returning null makes the caller send PLAYLIST_NOT_LOADED, carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }


    /**
     * Return the status of current activities or the last completed activity, as stored in
     * the shared preferences.
     * @param context Context used to read the shared preferences.
     * @return The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // The file name and mode 0 (private) must match setStatus, or the stored status will not
        // be found.
        SharedPreferences settings = context.getSharedPreferences("com.evnotro.gurisongs.Audio276227.PlaylistManager",0);
        if ((settings != null) && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException. Renaming a constant changes which stored values can be
            // read.
            ps = PlaylistStatus.valueOf(name);
        }
        return ps;
    }

    /**
     * Return the prefix shared by the action and broadcast names of this service.
     * @return String
     */
    public static String getPrefix() {
        // This matches the start of the action and broadcast names, but not the EXTRA_ names.
        return "com.evnotro.gurisongs.Audio276227.PlaylistManager.";
    }


    /**
     * Convenience method called by external classes to set the current playlist.
     * @param pl The new current playlist.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * Saves a playlist to internal storage.
     * @param pl The playlist to save.
     * @param fn The filename to save it as.
     */
    private void savePlaylist(Playlist pl, String fn) {
        // An invalid request reports ERROR_SAVING without ever entering SAVING. It sends fn as
        // given, which may be null.
        if ((pl == null) || (fn == null) || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
            return;
        }

        // Save current status and update it.
        setStatus(PlaylistStatus.SAVING);

        // Make new instance of the loader object.
        loader = new PlaylistLoader(pl);

        if (loader != null) {
            try {
                // Write the playlist to the file.
                loader.save(this, fn);

                // Saved successfully.
                setStatus(PlaylistStatus.SAVED);

                // Send the save broadcast to listening classes.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio276227_PlaylistManager.EXTRA_FILENAME, fn);
                broadcaster.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();

                // Broadcast the failed save message to registered classes.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fn, null);
            }
        }
    }


    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS for broadcasts. The preference lets static callers
        // without a service reference read the status.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.evnotro.gurisongs.Audio276227.PlaylistManager",0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus from another component sees the new
                // value right away.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fn, String pid) {
        // Build broadcast intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last. Callers set the error status before calling.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fn != null) {
            intent.putExtra(Audio276227_PlaylistManager.EXTRA_FILENAME, fn);
        }
        if (pid != null) {
            intent.putExtra(Audio276227_PlaylistManager.EXTRA_PLAYLIST_ID, pid);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Convenience method fetches the current playlist. Called by external classes.
     * @return The current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Convenience method to check whether PlaylistManager is currently expanding.
     * @return True if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.EXPANDING);
    }


    /**
     * Convenience method to check whether PlaylistManager is currently loading or expanding
     * (which also indicates that that loading is occurring).
     * @return True if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method to check whether PlaylistManager is currently saving or expanding.
     * @return True if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }


    public Audio276227_PlaylistManager() {
        // This name is used for the worker thread that runs onHandleIntent.
        super("Audio276227_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during a save, so an in-progress write can finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // loader is active. Cancel it.
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio276227_PlaylistManager.EXTRA_FILENAME);
                // The default is one day when the extra is absent. createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(Audio276227_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,86400000);	// default to one day
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // The cancelled flag or a cancelled loader, set from onStartCommand, overrides any
                // result the load produced.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load was successful. Broadcast the fact to listening classes.
                if (pl != null) {
                    if (pl != null) {
                        // Send the load broadcast to listening classes.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, and before the broadcast, so
                        // receivers calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = pl;
                        loadIntent.putExtra(Audio276227_PlaylistManager.EXTRA_FILENAME, filename);
                        loadIntent.putExtra(Audio276227_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                } else {
                    // Broadcast that the load operation did not succeed.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(Audio276227_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Audio276227_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the playlist fixed even if setCurrentPlaylist runs during the
                // expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String pid = current.id;
                Playlist newpl = null;

                // Get additional extras.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. If the flag is set, savePlaylist then reports
                // ERROR_SAVING.
                boolean doSave = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancelled during onStartCommand.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                // Expand the playlist from the resource arrays.
                else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Create the new expander object and call the expansion method
                        // on it.
                        expander = new PlaylistExpander(current.id,
                            current.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.basePath = current.basePath;
                            expander.defaultArtist = current.defaultArtist;
                            expander.fileExtension = current.fileExtension;
                            expander.defaultAlbum = current.defaultAlbum;
                            expander.ownerClassName = current.ownerClassName;
                            newpl = expander.addTracks(files, titles, descrs, types).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks discards newpl, even if it was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }
                if (newpl != null) {
                    // Successfully expanded the current playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Refresh the service's playlist.
                    AudioService.playlistExpanded(newpl);

                    // Send the expand broadcast to listening classes.
                    if (newpl != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before receivers are
                        // told.
                        currentPlaylist = newpl;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
                        broadcaster.sendBroadcast(expandIntent);
                    }

                    // Also save the playlist if so directed.
                    if (doSave) {
                        // The save follows the broadcast, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(newpl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set before validation. savePlaylist overwrites it with ERROR_SAVING if
                // the playlist or name is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String fn = intent.getStringExtra(Audio276227_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(pl, fn);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel whatever we're doing, if need be. The loader and expander fields
        // are volatile, thereby guaranteeing that up-to-date values are seen.
        if (intent != null) {
            // IntentService queues intents and runs them one at a time. Cancel is therefore
            // handled here, on the main thread, so it takes effect while an earlier intent is
            // still running.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is never reset, so later load or expand intents on this instance are
                // reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels any expander that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and it does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
