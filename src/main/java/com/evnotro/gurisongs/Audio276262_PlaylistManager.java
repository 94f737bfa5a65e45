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
 * This service stores the loaded playlist in memory, so that several activities can use
 * it without reloading it.<p>
 * 
 * Loading, expanding and saving the Playlist run on the IntentService's worker thread,
 * and the results are sent as local broadcasts.  The current status is also kept in the
 * shared preferences.
 */

public class Audio276262_PlaylistManager extends IntentService {
	/**
	 * static so the playlist outlives this service, which stops once its queue is empty. It is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread, and all of them touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio276262_PlaylistManager() {
		super("Audio276262_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading a saved file into the loadedPlaylist variable.
	 * The file is loaded regardless of its age.
	 * 
	 * @param context (IN) the context of the intent
	 * @param filename file to load
	 * @return Intent that can be passed to startService(), or a PendingIntent
	 */
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.evnotro.gurisongs.Audio276262.PlaylistManager.action.LOAD",
	    		null, context, Audio276262_PlaylistManager.class);
		
		intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", filename);
		// 0 turns the age check off, because loadPlaylist() compares ages only when maxAgeMillis >
		// 0. Without this extra, onHandleIntent() would use its one-day default.
		intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a designated file, if it exists.
	 * 
	 * @param filename The name of the file to be read
	 * @param maxAgeMillis if greater than 0, then the file must not be older than this, in milliseconds
	 * @return Playlist data structure, or null if it was not loaded
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)  {
		Playlist playlist = null;
			
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null)  {
			try {
				long startTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return playlist;
				}
				
				// Age is measured from when the load started, so the read time is not counted. A
				// negative age means the file's timestamp is ahead of the clock.
				long ageMillis = startTime - playlistStore.timestamp;
				
				/*
				 *  If user requested that we load the Playlist only if it is younger than
				 *  a certain number of milliseconds, then verify expectation of freshness.
				 */
				
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))  {
					setStatus(PlaylistStatus.STALE);
				}  else  {
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one, or a missing file would be reported as ERROR_LOADING
				// instead of NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last persisted by setStatus(), so other components can query it without
	 * binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)  {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
        		"com.evnotro.gurisongs.Audio276262.PlaylistManager", MODE_PRIVATE);
        
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // The stored string must be the name of a PlaylistStatus constant, or valueOf()
                // throws IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
	}

	/**
	 * @return the prefix of this service's actions and of its preferences name
	 */

	public static String getPrefix() {
		return "com.evnotro.gurisongs.Audio276262.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist)  {
		Audio276262_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the playlist to a file and broadcasts the result.
	 * 
	 * @param playlist the playlist data structure
	 * @param filename file in which to save playlist
	 */
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))  {
			// While the status is SAVING, onDestroy() leaves the store running instead of
			// cancelling it.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				savedSuccessfully = true;
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
		        intent.setAction(
		        		"com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", filename);
		        broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached both for a null or empty filename and for a failed write. Either way the error
		// broadcast carries ERROR_SAVING.
		if (!savedSuccessfully)  {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before persisting because broadcastError() reads the field. commit()
		// writes synchronously, so readStatus() sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
	       		"com.evnotro.gurisongs.Audio276262.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("STATUS", newStatus.name()); 
                editor.commit();
            }
		}
	}
	
	/**
	 * Broadcasts an error that describes what status we were in at the time,
	 * typically ERROR_LOADING, CANCELLED_EXPANDING, etc.
	 * 
	 * @param filename (IN, nullable) filename, if error relates to loading or saving the file
	 * @param playlistId (IN, nullable) playlist Id, if error relates to expanding the playlist
	 */
	
	private void broadcastError(String filename, String playlistId)  {
		Intent intent = new Intent();
        intent.setAction("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers must set the error status before calling this.
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)  {
            intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)  {
        	intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", 
        			playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * @return Playlist data structure after it has been loaded or expanded
	 */
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * @return true, if Playlist is being expanded
	 */
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true, if Playlist is being loaded or expanded
	 */
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
        // Every broadcast depends on this, and it is created before any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()  {
		// A save in progress is not cancelled; only a started or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null  &&  (playlistExpander.isPending() || 
				playlistExpander.isRunning()))  {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Executes the Intent to load, expand or save a Playlist.  For expanding, the Intent is
	 * expected to hold the resource ids of the string arrays to expand the Playlist with.
	 * 
	 * @param intent (IN) nullable
	 */
	
	@Override
	protected void onHandleIntent(Intent intent)  {
		if (intent != null)  {
			final String action = intent.getAction();
			
			if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						"com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used only when the intent has no MAX_AGE_MILLISECS
				// extra.
				long maxAgeMillis = intent.getLongExtra(
						"com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if ((filename == null) || "".equals(filename))  {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					/* 
					 * Load the Playlist.
					 */
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					/*
					 * Broadcast the Playlist, only if there was no cancellation and it was loaded.
					 */
					
					if (cancelled  ||  (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation is checked before the result, so a playlist that finished
						// loading just as it was cancelled is never published and loadedPlaylist
						// stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				        if (playlist != null)  {
				        	Intent loadedIntent = new Intent();
				        	loadedIntent.setAction(
				            		"com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Assigned before the broadcast, so receivers calling
				            // getLoadedPlaylist() already get the new playlist.
				            loadedPlaylist = playlist;
				            loadedIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME",
				            		filename);
				            loadedIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", 
				            		playlist.id);
				            broadcaster.sendBroadcast(loadedIntent);
				        }
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
							"com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist() left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS",
								status.name());
				        notLoadedIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME",
				        		filename);
				        broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once so the same playlist is used for the whole expansion, even if the
				// static field changes.
				Playlist origPlaylist = loadedPlaylist;
				String origPlaylistId = null;
				
				// All four array ids default to 0, so an EXPAND intent must carry every one of
				// them for getStringArray() to find the arrays.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				
				if (origPlaylist != null)  {
					origPlaylistId = origPlaylist.id;
					
					filesResId = intent.getIntExtra(
							"com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", 0);

					titlesResId = intent.getIntExtra(
							"com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", 0);

					descriptionsResId = intent.getIntExtra(
							"com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					typesResId = intent.getIntExtra(
							"com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra(
							"com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");
					
					// A null filename still reads the flag, because "".equals(null) is false.
					// savePlaylist() then rejects it with ERROR_SAVING.
					if (!"".equals(filename))  {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else  {
					if (origPlaylist != null)  {
						Resources resources = getResources();
						if (resources != null)  {
							playlistExpander = 
								new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							
							if (playlistExpander != null)  {
								String[] files = resources.getStringArray(filesResId);									
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								
								// The expanded playlist keeps the original's metadata; its id and
								// name go to the constructor.
								playlistExpander.description = origPlaylist.description;
								playlistExpander.notes = origPlaylist.notes;
								playlistExpander.category = origPlaylist.category;
								playlistExpander.tags = origPlaylist.tags;
								playlistExpander.ownerClassName = origPlaylist.ownerClassName;
								playlist = playlistExpander.addTracks(files, titles, 
										descriptions, types).build();
							}
						}
					}
				}
				
				// Checked after the expansion, so a cancelled one never replaces loadedPlaylist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					/* Broadcast that this Playlist could not be expanded. */

					broadcastError(null, origPlaylistId);
				} else {
					/*
					 * Broadcast the Id of the expanded Playlist, and save it if requested.
					 */

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.playlistExpanded(playlist);
						
						Intent intentExpanded = null;
						
						if (playlist != null)  {
							intentExpanded = new Intent();
							intentExpanded.setAction(
									"com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							intentExpanded.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
				            broadcaster.sendBroadcast(intentExpanded);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
			} else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If nothing has been loaded this is null, and savePlaylist() reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(
						"com.evnotro.gurisongs.PlaylistManager.extra.FILENAME"); 
				
				savePlaylist(playlist, filename);
			} else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Our implementation stops the service if the intent is to cancel.
	 */
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null)  {
    		String action = intent.getAction();
    		
    		// CANCEL is handled here on the calling thread, because onHandleIntent() would see it
    		// only after the queued work ahead of it has finished.
    		if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;

    			if (playlistStore != null)  {
    				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (playlistExpander != null)  {
    				playlistExpander.cancel();
    			}
    			
    			// This leads to onDestroy(), which repeats the cancellation for any loader or
    			// expander still started or running.
    			stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still queued, and onHandleIntent() does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
