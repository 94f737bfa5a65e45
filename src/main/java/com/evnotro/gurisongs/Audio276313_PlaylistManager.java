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
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. CANCEL is also seen in onStartCommand on the main thread, so it can flag work already
 * under way. Status is persisted to shared prefs so other components can read it through the
 * static getters.
 */
public class Audio276313_PlaylistManager extends IntentService {

	// needed so we can check on the access / ready state of the current playlist at any time
	private static Playlist currentPlaylist = null;
	
	// The broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	// the loader and expander members must be volatile since they're accessed by multiple threads
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	// also volatile since could be changed by different thread
	private volatile boolean cancelled = false;
	
	// also volatile since could be changed by different thread
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// constructor
	public Audio276313_PlaylistManager(){
		
		super("Audio276313_PlaylistManager");
	}

	/**
	 * MAX_AGE_MILLISECS is sent as 0, which loadPlaylist treats as no age limit. An intent without
	 * this extra gets the one-day default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context callerContext, String playlistFilename) {
		
		// create a load intent for the supplied playlist file
		Intent intent = new Intent("com.evnotro.gurisongs.Audio276313.PlaylistManager.action.LOAD", null, callerContext, Audio276313_PlaylistManager.class);
		intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// returns the loaded playlist, or null if it could not be loaded, was cancelled or is too old
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {

		// set up a null playlist for returning with the result
		Playlist resultingPlaylist = null;

		// declare a loader and assign it
		loader = new Playlist.PlaylistLoader();
		
		// Stays null on success and on cancel or loader failure, so the status already set (FRESH,
		// or LOADING from the caller) is kept.
		PlaylistStatus finalStatus = null;
		
		try {
			
			if (loader != null) {
				
				// Taken before reading, so the age is measured from when the load started.
				final long currentTimeMillis = System.currentTimeMillis();
	
				// read the playlist file
				loader.load(this, playlistFilename);
				
				// check to see if the loader has been cancelled somehow
				final boolean cancelled = loader.isCancelled() || loader.hasFailed();
				
				// build the playlist from the loaded file
				if (!cancelled) {
					
					// Example: modified at 1,000 ms and read at 61,000 ms gives an age of 60,000
					// ms. A file time in the future gives a negative age.
					long fileAgeMillis = currentTimeMillis - loader.timestamp;
				
					// A max age of 0 or less turns the check off. Otherwise a negative age counts
					// as stale, and an age equal to the limit still loads.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
					
						resultingPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// hand the loaded playlist to the audio service
						AudioService.playlistLoaded(resultingPlaylist);
					}
					else {
						
						// Null is returned, and onHandleIntent reports PLAYLIST_NOT_LOADED
						// carrying this status.
						finalStatus = PlaylistStatus.STALE;
					}
				}
			}
		}
		catch (FileNotFoundException e) {

			// Must stay before the IOException catch because it is a subclass; in the other order
			// the code would not compile.
			finalStatus = PlaylistStatus.NOT_FOUND;
		} 
		catch (IOException e) {
			e.printStackTrace();
			
			finalStatus = PlaylistStatus.ERROR_LOADING;
		}

		// Only the failure paths set finalStatus; the FRESH path has already written its status.
		if (finalStatus != null) {
			
			setStatus(finalStatus);
		}
		
		// return the loaded playlist
		return resultingPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so no service instance is needed. UNKNOWN is
	 * returned when nothing is stored. valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper callerContext) {
		
		// use the apps shared prefs to read the status
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences playlistPrefs = callerContext.getSharedPreferences("com.evnotro.gurisongs.Audio276313.PlaylistManager", Context.MODE_PRIVATE);
    	
    	final boolean containsPlaylistStatus = playlistPrefs != null && playlistPrefs.contains("STATUS");
    	if (containsPlaylistStatus) {
    	
    		final String statusString = playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
		return status;
	}
	
	/**
	 * Every action string handled here starts with this prefix.
	 */
	public static String getActionPrefix() {
	
		return "com.evnotro.gurisongs.Audio276313.PlaylistManager.";
	}
	
	/**
	 * Static so it outlives each service instance. EXPAND and SAVE work on the playlist left by an
	 * earlier intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		// save the supplied playlist as the current playlist within this class
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	/**
	 * Save the supplied playlist with the supplied filename.
	 * @param playlistToSave
	 * @param playlistFilename
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		
		// before saving, check that a playlist and a non-empty filename have been provided
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			
			// first set status to save, then save.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				
				return;
			}
			
			try {
				
				// A write failure is caught below and falls through to ERROR_SAVING.
				loader.save(this, playlistFilename);
				
				// now set the status to saved and send a broadcast to indicate this has completed
				setStatus(PlaylistStatus.SAVED);

				Intent saveBroadcast = new Intent();
				saveBroadcast.setAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				saveBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", playlistFilename);

				broadcastManager.sendBroadcast(saveBroadcast);
				// Returning here means the error status and broadcast below are reached only on
				// failure or bad arguments.
				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		// fall through to indicate the playlist save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null or empty filename also ends here; the filename extra is added only when non-null.
		broadcastError(playlistFilename, null);
	}

	/**
	 * The field is set first, then persisted with commit(), which writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		
		this.status = value;
		
		// set the status in the shared prefs file for this app
    	final SharedPreferences playlistPrefs = getSharedPreferences("com.evnotro.gurisongs.Audio276313.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (playlistPrefs != null) {
    		
    		SharedPreferences.Editor playlistPrefsEd = playlistPrefs.edit();
    		if (playlistPrefsEd != null) {
    			
    			playlistPrefsEd.putString("STATUS", value.name());
    			playlistPrefsEd.commit();
    		}
    	}
	}
	
	static boolean isExpanding(ContextWrapper callerContext) {
		
		// using the latest status to determine whether this service is expanding the playlist
		return (getStatus(callerContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper callerContext) {

		// using the latest status to determine whether this service is already loading / expanding a playlist
		final PlaylistStatus status = getStatus(callerContext);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper callerContext) {
		
		// the playlist is saving if the latest playlist status is save or expanding (includes save)
		final PlaylistStatus status = getStatus(callerContext);
		// A caller waiting on isSavingOrExpanding therefore also waits through an expansion.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
	
		// The broadcast manager is set before any intent is delivered, so the handlers use it
		// without a null check.
		super.onCreate();
		
		// create the broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @param playlistFilename
	 * @param playlistId
	 */
	private void broadcastError(String playlistFilename, final String playlistId) {

		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must be called before this for the right
		// status to go out.
		errorBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS", status.name());
		
		if (playlistFilename != null) {
			
			errorBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		
		if (playlistId != null) {
			
			errorBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// on destroy, cancel the loader if it's still working, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			
			// During SAVING the loader is the writer, so it is left to finish. The expander below
			// is cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {

				// mark the loader as cancelled so that further processing stops
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {

			// cancel the expander so that further processing stops
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.action.LOAD".equals(action)) {
			
				// LOADING is stored before the filename is checked, so a blank name briefly shows
				// as loading too.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is missing.
				long maxAgeMillis = intent.getLongExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// obtain the playlist filename from the intent and check it's not blank
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					
					// load the playlist
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
					
					// check the cancelled state prior to cancelling if needed
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						// A cancel wins even when loadPlaylist returned a playlist; that playlist
						// is then not made current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (loadedPlaylist != null) {
						
						if (loadedPlaylist != null) {
							
							// send broadcast to indicate the loaded playlist is ready to use
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							Audio276313_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
	
							loadedBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", playlistFilename);
							
							// supply the id of the loaded playlist
							loadedBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	
							broadcastManager.sendBroadcast(loadedBroadcast);
						}						
					}
					else {
						
						// the playlist was not loaded - report the status and the filename
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the loader failed without an exception.
						notLoadedBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", playlistFilename);

						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				}
				else {
					
					// The playlist name wasn't provided - report a loading error
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(playlistFilename, null);
				}
			}
			else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist, ERROR_EXPANDING is reported with neither filename nor
				// id.
				Playlist unexpandedPlaylist = Audio276313_PlaylistManager.getCurrentPlaylist();
				
				if (unexpandedPlaylist != null) {
				
					// Kept so error broadcasts can still name the playlist if expansion fails.
					final String expandingPlaylistId = unexpandedPlaylist.id;

					// get resource ids for filenames, titles and descriptions from the intent
					int audioFilesResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int audioTitlesResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int audioTrackTypesResId = intent.getIntExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String playlistFilename = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");

					// the expanded playlist is only saved when asked for and a filename is given
					boolean savePlaylist = false;
					// Only an empty string is excluded. A null filename passes, and savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(playlistFilename)
							&& intent.getBooleanExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						
						savePlaylist = true;
					}

					// expand the playlist using the audio file, title, description and track type resources from the intent
					Playlist expandedPlaylist = unexpandedPlaylist;
					
					// before continuing with the expansion check the cancelled status
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						
						// there's no point expanding if the user has already cancelled expansion
						return;
					}
					else {
						
						if (unexpandedPlaylist != null) {
							
							Resources resources = getResources();
							if (resources != null) {
								
								// create a new expander
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (expander != null) {
									
									// get the various resources needed for playlist expansion
									String[] audioFiles = resources.getStringArray(audioFilesResId);
									String[] audioTitles = resources.getStringArray(audioTitlesResId);
									String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
									String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
					
									// copy the playlist settings to the expander
									expander.basePath = unexpandedPlaylist.basePath;
									expander.artworkUrl = unexpandedPlaylist.artworkUrl;
									expander.ownerClassName = unexpandedPlaylist.ownerClassName;
									expander.fileExtension = unexpandedPlaylist.fileExtension;
									expander.sourceType = unexpandedPlaylist.sourceType;

									// create and expand the playlist given the supplied resources
									expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
								}
								else {
									
									expandedPlaylist = null;
								}
							}
							else {
								
								expandedPlaylist = null;
							}
						}
						else {
							
							expandedPlaylist = null;
						}
					}

					// check for cancellation again (caused by user intervention)
					if (expander != null && expander.isCancelled()) {
						
						// Checked before the result, so a cancel during addTracks or build is
						// reported as CANCELLED_EXPANDING, not as success.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
					else if (expandedPlaylist != null) {

						// Set before savePlaylist, which then moves the status to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// let the audio service know the playlist has been expanded
				    	AudioService.playlistExpanded(expandedPlaylist);
				    	
						if (expandedPlaylist != null) {

							// send broadcast to indicate the expanded playlist is ready to use (Note - this is broadcast even if expanded playlist is not saved)
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast and the save, so both receivers and
							// savePlaylist see the expanded playlist.
							Audio276313_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

							// supply the id of the expanded playlist
							expandedBroadcast.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						
						if (savePlaylist) {
						
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {// the playlist could not be expanded
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				}
				else {
					
					// there is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.action.SAVE".equals(action)) {

				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String playlistFilename = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME");

				savePlaylist(Audio276313_PlaylistManager.getCurrentPlaylist(), playlistFilename);
				return;
			}
			else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.action.CANCEL".equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel any loading / expanding ASAP
		if (intent != null) {
			
			final String action = intent.getAction();
			// Handled here because onHandleIntent may be busy on the worker thread. The volatile
			// fields make these flags visible to that thread.
			if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.action.CANCEL".equals(action)) {
			
				// Never reset, so later LOAD or EXPAND intents handled by this instance also
				// report cancellation.
				cancelled = true; //cancelled immediately
				
				// cancel the playlist loader if it exists
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// cancel the expander if it exists too
				if (expander != null) {
				
					expander.cancel();
				}

				// Stops the service regardless of start id, so intents still queued are not
				// handled.
				stopSelf();
			}
		}
		
		// always hand the intent on to the base class
		return super.onStartCommand(intent, flags, startId);
	}
}
