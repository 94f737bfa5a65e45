/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * with a local broadcast whose action starts with getActionPrefix. Progress is kept in the
 * volatile status field and mirrored into a private SharedPreferences file, so static helpers such
 * as readStatus and isExpanding can answer from any context. A loaded or expanded playlist is
 * stored in the static currentPlaylist, which EXPAND reads and SAVE writes out. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the loader and expander while
 * onHandleIntent may still be running; onHandleIntent checks those flags after loading and
 * expanding.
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

public class Audio276185_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets this, and nothing shown sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Stays null until onCreate; every broadcast sent from onHandleIntent relies on onCreate
     * having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio276185_PlaylistManager()
    {
        super("Audio276185_PlaylistManager");
    }

    /** @return the prefix of the actions and broadcasts used by this service */

    public static String getActionPrefix()
    {
        return "com.evnotro.gurisongs.Audio276185.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** @param context context used to read the stored status
        @return true if a playlist is currently being expanded
    */

    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /** @param context context used to read the stored status
        @return true if a playlist is currently being saved or expanded
    */

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
    	return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    	
    }

    /** Set the status of the playlist by storing the status into a SharedPreference so other
        classes will know what is/was going on.
        
        @param newStatus the new status of the playlist processor
    */
    
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	// Uses the same file name and key that readStatus reads. commit writes synchronously, so a
    	// readStatus made right after this returns sees the new value.
    	SharedPreferences sp = this.getSharedPreferences("com.evnotro.gurisongs.Audio276185.PlaylistManager", MODE_PRIVATE);
    	if (sp!=null)
    	{
	    	SharedPreferences.Editor e = sp.edit();
	    	if (e!=null)
	    	{
		    	e.putString("STATUS", newStatus.name());
		    	e.commit();
	    	}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell which step failed; the filename and playlist
        // id extras are added only when non-null.
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
            intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Read the status of the playlist by retrieving it from the SharedPreferences saved by the most recent call by setStatus.
    
        @param context context used to read the stored status
    */
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences("com.evnotro.gurisongs.Audio276185.PlaylistManager", MODE_PRIVATE);
    	if (sp!=null && sp.contains("STATUS"))
    	{
    		// The stored enum name is turned back into the enum; when the key has never been
    		// written the result stays UNKNOWN.
    		storedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return storedStatus;
    }

    /** Create the Intent needed to load a playlist of any age.

        @param context the context the intent is created for
        @param filename the name of the file to load (excluding path information)
        @return The intent to be sent to the Audio276185_PlaylistManager
    */
    static Intent createLoadIntent(Context context, String filename)
    {
		// A max age of 0 makes loadPlaylist accept a file of any age, whereas a LOAD intent
		// without this extra gets the 86400000 ms default in onHandleIntent.
		return new Intent(getActionPrefix() + "action.LOAD", null, context, Audio276185_PlaylistManager.class).
            		putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", filename).
            		putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    }

    /** Load the playlist from disk.
    
        @param filename the name of the file to load (excluding path information)
        @param maxAgeMilliseconds how old the file is allowed to be; a non-positive value allows any age
        @return The Playlist that was loaded
    */

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader!=null)
    	{
    		try
    		{
    			// The time is taken before loading, so the age is measured against the moment
    			// loading began.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A cancelled or failed load returns null without changing the status;
    			// onHandleIntent then decides what to report.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
    			long diff = now - playlistLoader.timestamp; 
    			// Example: maxAge 86400000 and a file stamped 1000 ms before now gives diff 1000,
    			// so it is FRESH. A timestamp later than now gives a negative diff and is STALE
    			// unless maxAge is below 1.
    			if (maxAgeMilliseconds<1 || ((diff>=0) && (diff<=maxAgeMilliseconds)))
	    		{
		    		result = playlistLoader.toPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService receives the playlist as soon as it is built, before
	    			// onHandleIntent sends PLAYLIST_LOADED.
	    			AudioService.playlistLoaded(result);
                } else {
	    			setStatus(PlaylistStatus.STALE);
	    			result = null;
	    		}
    		}
    		catch(FileNotFoundException e)
    		{
    			// A missing file is told apart from other I/O errors only by its status; both
    			// leave the result null.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }

    /** Save a playlist to disk.

        @param playlist the Playlist to store
        @param filename the name of the file to save (excluding path information)
    */

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the playlistLoader field with a saving loader; onDestroy checks for
            // SAVING so it leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader==null) {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast result
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path below, which an IOException falls through
                // to.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
        Handle the LOAD, EXPAND and SAVE actions. EXPAND expands the current playlist
        with the string array resources whose ids are passed as extras.

        @param intent the intent with the action and its extras
    */

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent!=null)
    	{
    		final String action = intent.getAction();
    	    // Actions are matched with the prefix attached; any other action is ignored.
    	    if ((getActionPrefix() + "action.LOAD").equals(action))
    	    {
    	    	setStatus(PlaylistStatus.LOADING);

    	    	Playlist p = null;
    	    	String fileName = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");
    	    	long maxAge = intent.getLongExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

    	        if (fileName!=null && !"".equals(fileName)) {
    	            p = loadPlaylist(fileName, maxAge);
    	            // Cancellation can arrive through the flag or through either helper's own
    	            // state, so all three are checked before any result is reported.
    	            if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled()))
    	            {
    	                setStatus(PlaylistStatus.CANCELLED_LOADING);
    	                broadcastError(fileName, null);
    	            }
    	            else
    	            {
    	                if (p!=null) {
                            if (p!=null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = p;
                                resultIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", fileName);
                                resultIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            // Playlist not loaded
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries the reason the playlist is missing, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
    	        Playlist resultPlaylist = null;
                // EXPAND works on the static playlist; without a prior load or setCurrentPlaylist
                // it ends with ERROR_EXPANDING and an error broadcast with no extras.
                Playlist p = currentPlaylist;
                String playlistId = null;

                if (p != null) {
                    playlistId = p.id;

                    int filesResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p!=null) {
                            Resources r = getResources();
                            if (r!=null)
                            {
                                // The new expander copies the metadata of p, and the tracks built
                                // from the four string arrays are added before build returns the
                                // result.
                                playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (playlistExpander!=null)
                                {
                                    playlistExpander.description = p.description;
                                    playlistExpander.author = p.author;
                                    playlistExpander.subtitle = p.subtitle;
                                    playlistExpander.artworkUrl = p.artworkUrl;
                                    playlistExpander.ownerClassName = p.ownerClassName;
                                    resultPlaylist = playlistExpander.addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionResId), r.getStringArray(trackTypesResId)).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any result it built.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(resultPlaylist);
                        if (resultPlaylist!=null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later SAVE or
                            // EXPAND starts from it.
                            currentPlaylist = resultPlaylist;
                            resultIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        if (save) {
                            // Saving runs only after the EXPANDED broadcast, and sends its own
                            // PLAYLIST_SAVED or ERROR broadcast afterwards.
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

    	    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    	    	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME"));
    	    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
    	    }
    	}
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// Leave the playlistLoader alone while it is saving.
        if (status!=PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, even while the worker is busy
        // with an earlier intent, so the flags reach that work directly. The CANCEL intent is
        // still passed on to super and later ignored by onHandleIntent.
        if (intent!=null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
        	cancelled = true;
            if (playlistLoader!=null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander!=null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
