/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * accepts it only if it is fresh enough, then stores it as the static current playlist. An expand
 * builds a new playlist from that current one plus four string-array resources, replaces the
 * current one with it, and may then save it. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so static helpers can report progress to other components. Cancel
 * intents are caught in onStartCommand, which sets flags the worker checks after each job.
 */
package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper methods are provided for performing operations related to a playlist in a background
 * thread using an {@link android.app.IntentService}.
 */
public class Audio276317_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD                   = "com.evnotro.gurisongs.Audio276317.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND                 = "com.evnotro.gurisongs.Audio276317.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                   = "com.evnotro.gurisongs.Audio276317.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL                 = "com.evnotro.gurisongs.Audio276317.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED     = "com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the action and broadcast names, so getNamePrefix
     * matches only the ACTION_ and BROADCAST_ constants.
     */
    public static final String EXTRA_FILENAME                = "com.evnotro.gurisongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISEC        = "com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                  = "com.evnotro.gurisongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID             = "com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID            = "com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = "com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_MANAGER_KEY            = "com.evnotro.gurisongs.Audio276317.PlaylistManager";
    private static final String PREFS_STATUS_KEY             = "STATUS";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistExpander      expander;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by the
     * same service instance ends as cancelled.
     */
    private volatile boolean                        cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name so receivers can tell why a job failed.
     */
    private volatile PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
    private                 LocalBroadcastManager   broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static          Playlist                sharedPlaylist;

    public Audio276317_PlaylistManager() {
        super("Audio276317_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
     * default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio276317_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,         filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    /**
     * Loads a file containing the playlist.
     *
     * @param filename the filename
     * @param maxAgeMillis the maximum age of the file, or 0 or less for any age
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null whenever the playlist is not accepted: stale, cancelled, failed, missing or
        // unreadable. Only an accepted playlist is handed to AudioService.
        Playlist playlist = null;
        loader            = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        boolean loadFailed = true;

        try {
            // The clock is read before loading, so a slow read does not make the file look older
            // than it was when the load began.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);

            // When the loader was cancelled or failed, the status stays LOADING, and
            // onHandleIntent decides between CANCELLED_LOADING and a not-loaded broadcast.
            if (!loader.isCancelled() && !loader.hasFailed()) { // don't perform fresh and stale check while we're being cancelled or we're exiting
                long fileAge = start - loader.timestamp;
                boolean freshFile;

                // Example: with maxAgeMillis 500 and a file stamped 1,000 ms before start, fileAge
                // is 1,000, so the file is STALE and null is returned. With maxAgeMillis 0 or
                // less, any age passes, even a negative one from a timestamp later than start.
                if ((freshFile = (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)))) {
                    playlist = loader.toPlaylist(this);
                    loadFailed = false;
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                    setStatus(PlaylistStatus.STALE);

                if (!freshFile) {
                    return playlist;
                }
            }
            else
                return playlist;
        }
        catch (FileNotFoundException e) {
            loadFailed = true;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            loadFailed = true;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        if (loadFailed)
            return playlist;

        // Reached only after a fresh load, since every other path has already returned or set
        // loadFailed.
        AudioService.playlistLoaded(playlist);

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // the last status is kept in shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the status that setStatus commits, so any component with a context can see the
        // worker's progress without binding to the service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_MANAGER_KEY, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getNamePrefix() {
        return "com.evnotro.gurisongs.Audio276317.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename; only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveFailed = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the given playlist in a loader so the same class that reads playlist files
            // also writes them; this replaces any loader left from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                saveFailed = false;
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saveFailed)
            return;

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is already stored when the status helpers are
     * next called, even from another thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences         prefs;
        SharedPreferences.Editor  editor;

        prefs = getSharedPreferences(PREFS_MANAGER_KEY, Context.MODE_PRIVATE);

        if (prefs == null)
            return;

        editor = prefs.edit();

        if (editor == null)
            return;

        editor.putString(PREFS_STATUS_KEY, newStatus.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must set the failure status before calling this
        // method.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, because they are static and run
        // outside the service instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = getStatus(context);
        return (loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = getStatus(context);
        return (loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled; a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues intents and handles them in order on one worker thread, so the
        // branches below never run at the same time within one instance.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String      filename    = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default 86,400,000 ms is 24 hours; createLoadIntent
            // always sets it to 0.
            long        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);
            Playlist    playlist    = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loading, so a load cancelled mid-way reports
            // CANCELLED_LOADING even if loadPlaylist returned a playlist.
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the newly loaded list.
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader reported failure.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the current shared playlist, so a load or setCurrentPlaylist must
            // have provided one first; otherwise it ends in ERROR_EXPANDING.
            Playlist    playlist        = sharedPlaylist;
            Playlist    expandedList    = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Callers must supply all four resource ids; an absent one reads as 0, which names no
            // resource.
            final int       fileNamesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int       titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int       descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int       trackTypeResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String    filename            = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the save flag set, savePlaylist later
            // rejects it and reports ERROR_SAVING after the expand has succeeded.
            final boolean   saveAfterExpanding  = !"".equals(filename)
                                                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                            false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();

                if (resources == null)
                    expandedList = null;
                else {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(fileNamesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypeResId);

                        // Copies the source playlist's metadata so the expanded list keeps its id,
                        // name and other fields; only the tracks come from the resource arrays.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.version = playlist.version;
                        expander.trackCount = playlist.trackCount;
                        expander.ownerClassName = playlist.ownerClassName;

                        expandedList = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                    }
                    else
                        expandedList = null;
                }
            }

            // The expander can be cancelled from the main thread while build runs, so this check
            // comes before the null check to report cancellation, not failure.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is told about the new list before the broadcast, and sharedPlaylist is
            // replaced before receivers are notified.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expandedList);

            if (expandedList != null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = expandedList;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving runs on the same worker thread after the expanded broadcast, so receivers see
            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
            if (saveAfterExpanding) {
                savePlaylist(expandedList, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String      filename    = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current when this intent is handled, which may be an
            // expanded list produced by an earlier queued intent.
            Playlist    playlist    = sharedPlaylist;

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier job rather than waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // The cancel intent is still passed to super below and reaches onHandleIntent, where
            // its branch does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
