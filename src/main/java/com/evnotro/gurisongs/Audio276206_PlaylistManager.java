/*
 * Loads, expands and saves one playlist in the background and reports each outcome through local
 * broadcasts. onHandleIntent runs on the IntentService worker thread and dispatches on the action.
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * four string-array resources, and SAVE writes the current playlist. The static loadedPlaylist
 * links these steps: successful loads and expansions store their result there, and EXPAND and SAVE
 * read from it. Each setStatus call also writes the status to private SharedPreferences, where the
 * static query helpers read it. CANCEL is handled in onStartCommand, on the main thread.
 */
package com.evnotro.gurisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276206_PlaylistManager extends IntentService
{

    /**
     * Reads the status last stored by setStatus and returns UNKNOWN when the preference is absent.
     * If the stored name matches no constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(("com.evnotro.gurisongs.Audio276206.PlaylistManager"), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored preference rather than the instance field, so callers need only a context
     * and no reference to the running service.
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
     * SAVING and EXPANDING are grouped here because an expansion can go straight on to a save
     * within the same worker call.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes pl to filename and announces PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty name, or an IOException instead ends in ERROR_SAVING and an ERROR broadcast.
     * The return on success is the only thing that keeps the error path from running.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in a field so onDestroy can see it; onDestroy leaves it alone
            // while the status is SAVING.
            pl_ldr = new Playlist.PlaylistLoader(pl);
            if (pl_ldr != null) {
                try {
                    pl_ldr.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    bcast.sendBroadcast(intent);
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

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setLoadedPlaylist(Playlist pl)
    {
        loadedPlaylist = pl;
    }

    /**
     * Accepts the file only if its stored timestamp is within maxAgeMillis of now. Example: with
     * the default of 86,400,000 ms, a file stamped 90,000,000 ms ago becomes STALE. A future
     * timestamp gives a negative age, which is also STALE unless the maximum is non-positive. A
     * missing file sets NOT_FOUND and other I/O errors set ERROR_LOADING. A cancelled or failed
     * load returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        pl_ldr=new Playlist.PlaylistLoader();
        Playlist pl=null;
        if (pl_ldr!=null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long nowMillis = System.currentTimeMillis();
                pl_ldr.load(this, filename);
                if (pl_ldr.isCancelled() || pl_ldr.hasFailed()) {
                    return pl;
                }
                long ageMillis = nowMillis - pl_ldr.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if ((maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis))) {
                    pl = (pl_ldr.toPlaylist(this));
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the fresh playlist here, before onHandleIntent
                    // stores it and broadcasts PLAYLIST_LOADED.
                    AudioService.playlistLoaded(pl);
                    return pl;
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
        return pl;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 accepts the file however old
     * it is, overriding the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context packageContext, String playlistFilename)
    {
        Intent intent = new Intent(Audio276206_PlaylistManager.ACTION_LOAD, null, packageContext, Audio276206_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist(){return loadedPlaylist;}

    public static final String ACTION_CANCEL=getActionPrefix()+"action.CANCEL";
    public static final String ACTION_LOAD=getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND=getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE=getActionPrefix()+"action.SAVE";
    /**
     * Shared across instances and static callers. It is written by successful LOAD and EXPAND
     * actions and by setLoadedPlaylist, and read by EXPAND, SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private static final String EXTRA_FILENAME = "com.evnotro.gurisongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evnotro.gurisongs.PlaylistManager.extra.STATUS";

    private android.support.v4.content.LocalBroadcastManager bcast;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander pl_exp;
    private volatile Playlist.PlaylistLoader pl_ldr;
    /**
     * In-memory copy of the last status, which is what the broadcasts report. Other components
     * read the copy kept in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio276206_PlaylistManager() {
        super("Audio276206_PlaylistManager");
    }

    /**
     * commit writes synchronously, so by the time a broadcast that follows is sent, readStatus
     * already returns the new value.
     */
    private void setStatus(PlaylistStatus ps)
    {
        status = ps;
        SharedPreferences sp = getSharedPreferences("com.evnotro.gurisongs.Audio276206.PlaylistManager", Context.MODE_PRIVATE);
        if (sp!=null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed!=null) {
                ed.putString(("STATUS"), ps.name());
                ed.commit();
            }
        }
    }

    /**
     * The status name in the ERROR broadcast tells receivers which step failed. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix().concat("broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        bcast.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here. Every broadcast in this class depends on it, and onCreate always
        // runs before the first onHandleIntent.
        bcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load, unless the status is SAVING, and cancels a running expansion when
     * the service is destroyed. The loader is cancelled by setting its state directly, while the
     * expander is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (pl_ldr != null) {
                if (pl_ldr.isPending() || pl_ldr.isRunning()) {
                    pl_ldr.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
                }
            }
        }
        if ((pl_exp != null)) {
            if (pl_exp.isRunning() || pl_exp.isPending()) {
                pl_exp.cancel();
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
                // LOADING is stored before the filename is checked, so status queries see activity
                // at once. An empty or null name then moves the status to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, files older than one day (24*60*60*1000 = 86,400,000
                // ms) are rejected as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename!=null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over a result, so a loaded playlist is discarded
                    // and reported as CANCELLED_LOADING. The check also counts an expander that an
                    // earlier EXPAND in this instance left cancelled.
                    if (cancelled || ((pl_ldr != null && pl_ldr.isCancelled())
                            || ((pl_exp != null) && pl_exp.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent i_ = new Intent();
                            i_.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                            i_.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers can fetch
                            // it with getLoadedPlaylist.
                            loadedPlaylist = pl;
                            i_.putExtra(EXTRA_FILENAME, filename);
                            i_.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            bcast.sendBroadcast(i_);
                        }
                    } else {
                        // The status sent with PLAYLIST_NOT_LOADED is STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed load, so receivers can
                        // tell why nothing was loaded.
                        Intent i_ = new Intent();
                        i_.setAction((getActionPrefix()).concat("broadcast.PLAYLIST_NOT_LOADED"));
                        i_.addCategory(Intent.CATEGORY_DEFAULT);
                        i_.putExtra(EXTRA_STATUS,status.name());
                        i_.putExtra(EXTRA_FILENAME, filename);
                        bcast.sendBroadcast(i_);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = loadedPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String id=(pl!=null)?pl.id:null;
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag to be set and the filename not to be empty. A null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (pl != null) ? pl.id : null);
                    return;
                } else if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand can cancel it from the main thread
                        // while tracks are being added.
                        pl_exp = (new Playlist.PlaylistExpander(pl.id, pl.name));
                        if (pl_exp != null) {
                            String[] files = res.getStringArray(filesID);
                            String[] titles = res.getStringArray(titlesID);
                            String[] descs = res.getStringArray(descsID);
                            String[] types = res.getStringArray(typesID);
                            pl_exp.author = (pl.author);
                            pl_exp.genre = (pl.genre);
                            pl_exp.description = (pl.description);
                            pl_exp.artworkUrl = (pl.artworkUrl);
                            pl_exp.ownerClassName = pl.ownerClassName;
                            expanded = pl_exp.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
                // A cancelled expander overrides a built result, so a cancel that arrives during
                // the build is still reported as CANCELLED_EXPANDING.
                if (pl_exp != null && pl_exp.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears about the expansion before loadedPlaylist is replaced and
                    // the PLAYLIST_EXPANDED broadcast goes out.
                    AudioService.playlistExpanded(expanded);
                    if (expanded != null) {
                        Intent i_ = new Intent();
                        i_.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                        i_.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        i_.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        bcast.sendBroadcast(i_);
                    }
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set inside savePlaylist. A null loadedPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl=loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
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

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the running loader or
     * expander at once instead of waiting behind queued work. The cancelled flag stays set for the
     * rest of this instance's life, and stopSelf then ends the service. The intent still goes to
     * super, and onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent!=null)) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pl_ldr != null) {
                    pl_ldr.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
                }
                if (pl_exp != null) {
                    pl_exp.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
