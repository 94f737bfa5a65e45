package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * status change is written to shared preferences so that other components can read it through the
 * static helpers.
 */
public class Audio276206_PlaylistManager extends IntentService
{

    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one setStatus writes to; otherwise readers only
        // ever see UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences(("com.evnotro.gurisongs.Audio276206.PlaylistManager"), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws if the stored string is not a PlaylistStatus name. Only setStatus
            // writes this key, and it uses name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the error path. Only an IOException falls through to
                    // it; other exceptions propagate.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix()
    {
        return "com.evnotro.gurisongs.Audio276206.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. A
     * cancelled or failed load leaves the status the caller set, which is LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistLoader=new Playlist.PlaylistLoader();
        Playlist playlist=null;
        if (playlistLoader!=null) {
            try {
                // The current time is taken before loading, so the time spent loading does not
                // count toward the age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                // Example: with the 24h default of 86,400,000 ms, a playlist stamped 2h ago gives
                // 7,200,000 and is FRESH. A timestamp in the future gives a negative age and is
                // STALE unless maxAgeMillis <= 0.
                long ageMillis = nowMillis - playlistLoader.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if ((maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis))) {
                    playlist = (playlistLoader.toPlaylist(this));
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller publishes the playlist in
                    // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Intent createLoadIntent(Context packageContext, String playlistFilename)
    {
        Intent intent = new Intent(Audio276206_PlaylistManager.ACTION_LOAD, null, packageContext, Audio276206_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 accepts a playlist of any age, overriding the 24-hour default in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist(){return loadedPlaylist;}

    public static final String ACTION_CANCEL=getActionPrefix()+"action.CANCEL";
    public static final String ACTION_LOAD=getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND=getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE=getActionPrefix()+"action.SAVE";
    /**
     * This is static, so it outlives a service instance. It is replaced after each successful load
     * or expansion, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;
    private static final String EXTRA_FILENAME = "com.evnotro.gurisongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evnotro.gurisongs.PlaylistManager.extra.STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio276206_PlaylistManager() {
        super("Audio276206_PlaylistManager");
    }

    /**
     * Keeps the field and the stored value in step. commit() is synchronous, so the new status is
     * readable once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.evnotro.gurisongs.Audio276206.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(("STATUS"), newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix().concat("broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
                }
            }
        }
        if ((playlistExpander != null)) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the maximum age is 24h, which is 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename!=null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even when playlist is null.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // With no playlist and no cancellation, the status sent is STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction((getActionPrefix()).concat("broadcast.PLAYLIST_NOT_LOADED"));
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS,status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String id=(playlist!=null)?playlist.id:null;
                // All four resource ids default to 0. getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply every id.
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This needs both the flag and a non-empty filename. A null filename still passes
                // this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist != null) ? playlist.id : null);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = (new Playlist.PlaylistExpander(playlist.id, playlist.name));
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesID);
                            String[] titles = res.getStringArray(titlesID);
                            String[] descs = res.getStringArray(descsID);
                            String[] types = res.getStringArray(typesID);
                            playlistExpander.author = (playlist.author);
                            playlistExpander.genre = (playlist.genre);
                            playlistExpander.description = (playlist.description);
                            playlistExpander.artworkUrl = (playlist.artworkUrl);
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            expanded = playlistExpander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
                // A cancel that arrives during expansion is reported ahead of any result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expanded);
                    if (expanded != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces loadedPlaylist, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist = expanded;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist=loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent!=null)) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would queue the intent behind the work it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels any loader or expander that is
                // still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
