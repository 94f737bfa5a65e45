package com.evnotro.gurisongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener, so playback commands from buttons, rows and menus all arrive here.
 */
public class Audio276185 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Returns "audio_event": the type name lower-cased with a fixed suffix.
     */
    private static String getAnalyticsEventName(){
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * -1 means not yet chosen; onCreate replaces it with AppMeta's default colour, which the share
     * fallback then passes to AppMeta.getDefaultTitle.
     */
    int appColor = -1;

    /**
     * Sound-type code 1 to 3 (ringtone, notification, alarm) waiting for a permission, or -1 when
     * nothing waits. It is set together with pendingTrackIndex and both are cleared together to -1
     * once the request is answered, refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();

    /**
     * The list shown in the RecyclerView. It may be swapped for the service's own copy on
     * connection or for the manager's list after a load or expansion, and CacheSyncTask reads it
     * from a background thread.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one already on screen.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both start as white with alpha 0xdf (223 of 255, about 87% opaque) until applyThemeColors
     * replaces them from the toolbar theme or the swatch text colour.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    private int toolbarColor;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when a bind is
     * requested and is cleared only in onStop. onStart checks both so a second bind is not
     * requested while the first is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder on connection and cleared only in onDestroy; most methods check it for
     * null because every button and menu can fire before the service connects.
     */
    private AudioService audioService;

    /**
     * Taken from bindService's return value in onStart, set again on connection, and cleared on
     * disconnection and in onStop.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation, started on each cache-service connection and cancelled in
     * onStop.
     */
    private Audio276185.CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private ServiceHandle cacheConnection;

    /**
     * The text last passed to setTrackTitle, kept even when no title view exists; it is saved and
     * restored across recreation and compared with the "no track" string to decide whether a title
     * may be overwritten.
     */
    private String statusText;

    /**
     * All three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means not currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this process; the playback, ringtone and playlist services
     * report through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Switches for the per-track menu and the share action; onCreateItemContextMenu adds an entry
     * only when its switch is on and onContextItemSelected checks the same switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each tick flips the current-time view, hiding it when textBlinkOn is false and showing it
     * when true, then inverts the flag. Starting from false the text goes invisible, visible,
     * invisible, and so on. It runs while playback of this list is paused; stopBlinkAndShow ends
     * it with the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    private boolean textBlinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the main looper; dialog changes
     * triggered from background task callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Reacts to the AudioService connection: stores the service, refreshes the controls,
     * reconciles which playlist object the service and screen share, and carries out any pending
     * autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The bound service must answer with a ServiceBinder; the reference it holds may yield
            // null, which the null checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Run before the playlist is reconciled so seek bar, title and buttons reflect
            // whatever the service already plays.
            refreshPlaybackUi();

            // A paused track on this same list makes the current time blink immediately instead of
            // waiting for the next Paused broadcast.
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState()== AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list or an empty list simply takes this one, with its error
                // counter reset and automatic resume turned off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Keep the audio service's copy of the playlist.
                    playlist = currentPlaylist;
                    // Same reset as above, so a service that had stopped after errors on this list
                    // starts counting afresh.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    // The adapter is re-pointed so rows show the service's copy, including its
                    // current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A requested autoplay track takes precedence over starting from the beginning.
                if(autoPlayTrack >= 0) {
                    // For example an AutoPlayTrack extra of 3 plays track 3 once; both flags are
                    // cleared so a later reconnection does not start it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if(startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The indicators come from preferences, which the service's playlist may not match
            // until the user changes a mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Reacts to the AudioCacheService connection by preparing the service and starting one
     * CacheSyncTask against the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // Both calls run before the task starts, so the task works with the service after the
            // file is selected and preloaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio276185_cache.dat");

            // owner must be set before execute because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio276185.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio276185_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.stop);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appColor == -1) {
            appColor = AppMeta.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // While the playlist manager is loading or expanding, its broadcast brings the playlist in.
        if(!Audio276185_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio276185_track_types,
                    R.array.Audio276185_track_files
            );

            if (playlistExpandable) {
                needRefresh = true;
                // Track info shown or pending: accept no cached playlist.
                long maxAgeMillisecs = gettingTrackInfo || showingTrackInfo?
                        0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio276185/playlist_760364_679314_276185";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                                this,
                                R.array.Audio276185_track_files,
                                R.array.Audio276185_track_titles,
                                R.array.Audio276185_track_descriptions,
                                R.array.Audio276185_track_types
                        );
                resourceExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio276185_track_types,
                        R.array.Audio276185_track_files
                );
                needRefresh = playlistExpandable;
            }

            if(Audio276185_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Compares the cache service's record for each playlist track with what is on disk and what
     * the player is doing, and corrects the stored status. Runs off the main thread reading the
     * activity's fields through owner, and reports whether anything changed so the list can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio276185 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if(currentPlaylist != null && owner.audioCacheService != null) {
                // Two global switches: cacheAllowed decides whether cached files count at all,
                // downloadAllowed whether queued tracks may start downloading.
                boolean cacheAllowed = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isQueueEnabled();

                if (owner.audioService != null) {
                    // When the service is on another list, currentItem is AudioItem.empty(), so
                    // the playing/streaming rule below stops every such mark on this list.
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = owner.playlist.size();

                    // The loop checks cancellation on every track so onStop's cancel(true) ends
                    // the scan early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            CacheItem cacheItem;
                            // Only URLs the cache service already tracks are reconciled; untracked
                            // tracks only get the play-state step further down.
                            if (owner.audioCacheService.isTracked(url)) {
                                cacheItem = owner.audioCacheService.getItem(url);
                                // A pinned track loses its downloaded mark when caching is off or
                                // its file is gone, for example after the cache folder was
                                // cleared.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // status is read from the cacheItem fetched above, after the
                                // corrections.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued tracks start downloading only when queueing is allowed
                                // and the track is cacheable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if(item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingCurrentPlaylist
                                            || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other service state its status is
                            // left alone.
                            if(playingCurrentPlaylist && isCurrentItem) {
                                if(owner.audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = owner.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    owner.audioCacheService.setStatus(url, status);
                                    changed = true;
                                } else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the on-disk checks run; play states
                    // are not touched.
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            CacheItem cacheItem;
                            if (owner.audioCacheService.isTracked(url)) {
                                cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves the seek bar and current-time text to the service's position and schedules itself
     * again one second later while the service keeps playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatSeconds(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduled only while playing, so the loop ends by itself when playback
                    // pauses or stops; refreshPlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink and makes the time visible; does nothing until currentTimeView has been
     * looked up by setCurrentTimeText.
     */
    void stopBlinkAndShow() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting a saved copy no older than
     * maxAgeMillisecs; 86,400,000 ms is one day and 0 accepts none. The answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276185.PlaylistManager.action.LOAD",
                null, this, Audio276185_PlaylistManager.class);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276185_playlist.json");
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The seed list travels through the manager's static setter, not the intent, so it
     * must be set before startService; the result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276185.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio276185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio276185/playlist_760364_679314_276185";
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Set the source playlist for PlaylistManager to expand.
        Audio276185_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276185_track_files
        );
        intent.putExtra(
                "com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276185_track_titles
        );
        intent.putExtra(
                "com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276185_track_descriptions
        );
        intent.putExtra(
                "com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276185_track_types
        );
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276185_playlist.json");
        // Saving after expansion gives the next loadPlaylist a fresh file to read.
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu does not exist yet, the animation is deferred until
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and carries out a pending
     * autoplay or start-from-beginning request. The adapter is created once and then only
     * re-pointed at the new list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio276185
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState to the same activity-scoped preferences;
            // 0 scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is still loading or is paused on a
                // different list, so a list the service is already playing is not restarted. The
                // request is dropped afterwards whether or not it played.
                if(audioService.isLoading() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if(startFromBeginning) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isLoading() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to clear, so the method ends here.
                return;
            }

            startFromBeginning = false;
        }
    }

    /**
     * Plays track index of this playlist through the service: sets the playlist cursor, hands the
     * list to the service and sends a play intent carrying the index. The item is checked through
     * the adapter, so recyclerView must already have one; with no item or no bound service only
     * the cursor moves.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null?
                adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass()
            );
            intent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);

            this.startService(intent);
            // Dropping the view makes the next setTrackTitle look it up again.
            titleView = null;

            // An unbound service is bound with the same intent; the connection callback then
            // refreshes the controls, otherwise they are refreshed at once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. With this playlist playing it sets the seek
     * range, title, times and play/pause state and restarts progress updates; otherwise it
     * disables seeking, resets everything to zero and shows the "no track" title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing is shown,
                    // nothing was recorded or the placeholder is up, so error and now-playing text
                    // set by the receiver survive a refresh.
                    if(titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    text = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
                    setTotalTimeText(text);

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh; each one reads audioService when
                // fired.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from progressRunnable and
                        // the receiver also reach this method and must not seek.
                        if (fromUser) {
                            if(audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // Seeking happens only while the service plays this list, but
                                    // the time text follows the drag in either case.
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(formatSeconds(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));

                stopBlinkAndShow();
                // Rows are redrawn so no row keeps a playing or paused look after the service
                // moved to another list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A textColor of -1 means the icon colour comes from the toolbar theme attribute; any other
     * value is used directly. If the attribute does not resolve, defaultIconColor keeps its
     * previous value, 0xdfffffff at first. activeIconColor is a contrast colour used only for the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int textColor) {
        if(textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(
                    this,
                    R.attr.toolbar_theme
            );
            if(themeId != 0) {
                ThemeUtils.ThemeColors themeColors =
                        ThemeUtils.getTheme(
                                this,
                                themeId
                        );
                textColor = ThemeUtils.getPrimaryColor(themeColors);
                defaultIconColor = textColor;
            }
        } else {
            defaultIconColor = textColor;
        }

        // activeIconColor first copies defaultIconColor, so without a toolbar theme both colours
        // are the same.
        activeIconColor = defaultIconColor;
        int themeId = ThemeUtils.getAttrResourceId(
                this,
                R.attr.toolbar_theme
        );
        if(themeId != 0) {
            ThemeUtils.ThemeColors themeColors =
                    ThemeUtils.getTheme(
                            this,
                            themeId
                    );
            activeIconColor = ThemeUtils.getSecondaryColor(themeColors,
                    defaultIconColor);
        }

        // Each view is looked up fresh; any that the layout lacks is skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Looks the view up on first use and caches it; blinkTimer and stopBlinkAndShow use the same
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives to
     * onSaveInstanceState. titleView is nulled in playTrack and onStop, forcing a fresh lookup
     * next time.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Records the first fully visible row and, with a playlist, its playback state name and
     * current index, in the activity's own preferences. commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 arrives when no row is fully visible or the list is empty, and is stored as 0.
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file; the setter must come first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evnotro.gurisongs.Audio276185.PlaylistManager.action.SAVE",
                null,
                this,
                Audio276185_PlaylistManager.class
        );
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276185_playlist.json");
        Audio276185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file for shuffle and repeat, separate from the activity-scoped file that
     * holds "listIndex" and the playback state.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.evnotro.gurisongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets a shuffle mode on the screen's playlist and on the service's playlist, updates the
     * indicator, saves the mode under "PLAYLIST_MODE" and shows toast when it is non-empty.
     * Turning shuffle on reshuffles the screen's list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Change the mode for the current playlist, if any, and the service's playlist, if any.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentServicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if(currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null? !currentServicePlaylist.sharesOrderWith(playlist) : true)) {
                // Don't force a shuffle of the same track list that was already shuffled
                currentServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads "PLAYLIST_MODE", SEQUENTIAL when nothing is stored. The stored text must name a
     * ShuffleMode constant, since Enum.valueOf throws on any other name. The fallback to the
     * playlist, then the service, then SEQUENTIAL applies only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if(shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                        audioService != null ? audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies repeatMode to the service first, then to the screen's playlist, then saves it under
     * "REPEAT_MODE"; each step is skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same lookup as getShuffleMode for "REPEAT_MODE", with OFF as the default and the same
     * valueOf precondition.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        if(repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeIconColor; SHUFFLE keeps the current icon and
     * tints it defaultIconColor, so the two states differ by colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button;

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );

                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );

                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in activeIconColor; ALL_TRACKS shows the same icon in
     * defaultIconColor; ONE_TRACK switches to the repeat-one icon in defaultIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button;

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                    );

                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp)
                    );

                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                    );

                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The gate for most controls and for every service broadcast: a bound service, a playlist
     * here, and isSamePlaylist saying the service holds this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites playlist has already been set to newPlaylist, so isIdentical(playlist)
        // asks whether the service already holds this object. If the service holds a different
        // list that does not match newPlaylist, it keeps that list and nothing is handed over. For
        // a matching list the position carries over. The service's own index is used while it
        // still points at the service's current item. Otherwise the current item is looked up in
        // newPlaylist, first as an item and then by url. An index of -1 leaves newPlaylist's
        // cursor as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for identical and matching lists alike, so the screen's list reports the
                // service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, in which case newPlaylist is handed
            // over with its own cursor and state.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * When true, the next service connection or playlist refresh plays track 0; onCreate starts it
     * false.
     */
    private boolean startFromBeginning;

    /**
     * True when the track resources need the playlist manager; it decides between loading, saving
     * and building from resources in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; cleared once the service
     * connection or a playlist refresh acts on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Track-info dialog state; onSaveInstanceState writes these and onCreate reads them back so
     * the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched and the task fetching it; both are cleared when
     * the result arrives, the progress dialog is cancelled or the fetch fails.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private boolean retainingInstance;
    /**
     * Compared by isNewBadHtml with a track URI; a live stream whose URI equals it is shown
     * without a remote lookup. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The refresh menu item while the options menu exists; startRefreshAnimation needs it, and
     * without it sets startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; true whenever the playlist is expandable.
     */
    private boolean needRefresh;
    private boolean startProgressWhenReady;

    /**
     * Views cached by the setters; seekBar is re-found by refreshPlaybackUi, and titleView and
     * seekBar are nulled in onStop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276185_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        // The layout must contain the ids looked up elsewhere, such as recycler, music_controls
        // and seekbar; recyclerView is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()  {
        // Delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the control buttons. Play, pause and stop do nothing until the service is bound;
     * previous and next drive the service only while it plays this list and otherwise move the
     * local cursor.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();

            if(id == R.id.play) {
                if(audioService != null) {
                    // The screen's list is handed over first, so play always starts this playlist
                    // at its cursor, index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this, audioService.getClass()
                    );
                    intent.putExtra(
                            "com.evnotro.gurisongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass()
                    );
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass()
                    );
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass()
                    );
                    this.startService(intent);
                } else if(playlist != null) {
                    // Without playback of this list only the cursor moves and the rows are redrawn
                    // to mark the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this, audioService.getClass()
                    );

                    this.startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a press always ends at SHUFFLE
                // or SEQUENTIAL.
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF, each with its own toast.
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track index, as set by menu.add in onCreateItemContextMenu, and the
     * group id picks the action. Groups 1 to 3 are also the sound type, the permission request
     * code and pendingPermissionType, which setSoundWithPermission and onRequestPermissionsResult
     * switch on; keep the three in step. Every known group ends by returning true, even when it
     * did nothing. Only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        int index = item.getItemId();
        if(index != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first; without it the
                        // user is sent to the system screen and the same sound type continues in
                        // onActivityResult.
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }

                        return true;
                    }

                    break;

                case 4:
                    intent = null;

                    if (shareEnabled) {
                        if(playlist != null) {
                            audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                // An empty result falls back to the app's default title in the
                                // listening text before the share chooser opens.
                                String listeningText = buildListeningText(audioItem);
                                if(listeningText.length() == 0) {
                                    listeningText = getString(
                                            R.string.listening_to,
                                            AppMeta.getDefaultTitle(this, appColor)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);

                            return true;
                        }
                    }

                    break;

                case 6:
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Stored for onPrepareDialog(3), which starts the metadata fetch once
                            // the progress dialog is shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                case 11:
                    // Download
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            // The play intent gets its own IdGenerator request code and the load
                            // intent another, so the two PendingIntents are created as separate
                            // entries.
                            int pendingId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that starts playback once the download has finished.
                            Intent playIntent = new Intent(
                                    "com.evnotro.gurisongs.audio.action.PLAY",
                                    null, this, AudioService.class
                            );
                            playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                // The playlist id and manager prefix travel with the play intent,
                                // and the title is added only when non-empty.
                                playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio276185_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evnotro.gurisongs.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio276185_PlaylistManager.createLoadIntent(
                                    this, "Audio276185_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0
                            );
                            // A PendingIntent that loads this playlist's JSON file is carried
                            // inside the play intent.
                            playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    pendingId,
                                    playIntent,
                                    0
                            );

                            if(pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request, with autoplay and the pending play intent, is started
                                // as a DOWNLOAD intent.
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.evnotro.gurisongs.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", pendingIntent);

                                    this.startService(intent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();

                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    // True is returned whether or not the track qualified for download.
                    return true;

                case 12:
                    // Queue
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            // A bound cache service queues the URL directly; otherwise a DOWNLOAD
                            // intent with autoplay off is started.
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.evnotro.gurisongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);

                                this.startService(intent);
                            }
                        }
                    }

                    return true;

                case 13:
                    // Cancel download
                    if(playlist != null && audioCacheService != null) {
                        // Cancelling needs a bound cache service; without one the choice does
                        // nothing.
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;

                case 14:
                case 15:
                    // Play
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case 16:
                    // Pause
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this, audioService.getClass()
                        );
                        startService(intent);

                        return true;
                    }

                    break;

                case 17:
                    // Stop
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this, audioService.getClass()
                        );
                        startService(intent);

                        return true;
                    }

                    break;

                // Progress is keyed by the track's uri. The current track is also
                // sought to 0. Any other track only has its stored progress cleared, which needs a
                // bound cache service.
                case 18:
                    // Reset
                    boolean reset = false;
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            reset = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                            reset = true;
                        }


                        if(reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        return true;
                    }

                    break;

                case 19:
                    // Delete
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A bound service deletes the cached file directly; otherwise a DELETE
                            // intent carries the URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.evnotro.gurisongs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", audioItem.uri);

                                this.startService(intent);
                            }

                            return true;
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored; any other
     * position plays that track.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if(itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id the
     * action, the pair onContextItemSelected decodes. Nothing is added for an invalid position or
     * a missing playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                  int itemPosition) {
        if(playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        final AudioItem item = playlist.getItem(itemPosition);
        if(item != null) {
            String title = item.title;

            menu.setHeaderTitle(title);
            // Track info is offered only when the row has an item; otherwise the menu gets a
            // generic header.
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; everything
     * set up here is torn down in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action with player type 0 only binds; BIND_AUTO_CREATE creates the service
            // when needed.
            Intent intent = new Intent("com.evnotro.gurisongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart retries.
            cacheBound = bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All five playback actions share one receiver, which ignores them unless the service
            // plays this list.
            IntentFilter intentFilter = new IntentFilter("com.evnotro.gurisongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnotro.gurisongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            // Playlist manager results for loading, saving, expanding and errors.
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the state the controls can have before any connection: disabled seek bar and "no
        // track" when the service is not yet bound.
        refreshPlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and playback state on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back; the scroll offset is taken from the dialog's
     * scroll view only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key spelling must stay identical to the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again and SAVED reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio276185_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable) {
            // Skipping while busy leaves the manager's own save or expansion in charge of the
            // file.
            if(!Audio276185_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a still-pending bind as well, which is why serviceBinding is checked
        // too.
        if(serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next setTrackTitle and refreshPlaybackUi look the views up again.
        this.titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so its callback does not post dialogs to a
        // finished activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows the share item as an action icon when enabled, and keeps the refresh item only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh animation requested before the menu existed starts now that refreshItem is
            // known.
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeGroup = menu.findItem(R.id.shuffle_mode);
        if(modeGroup != null) {
            SubMenu submenu = modeGroup.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeGroup = menu.findItem(R.id.repeat_mode);
        if(modeGroup != null) {
            SubMenu submenu = modeGroup.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This option only shows the "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the item is also passed to the
            // superclass and its answer is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                break;

            case R.id.repeat_mode_off:
                // Repeat entries change the mode only when a playlist exists; otherwise they fall
                // to the superclass.
                if(playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.share: {
                String listeningText = "";

                // With a track in the service the text uses its title unless empty or the
                // placeholder, plus the URI for remote items. Without one the playlist's current
                // item is used, and finally the app's default title.
                if(audioService != null && audioService.hasTrack()) {
                    String track = audioService.getTrackTitle();
                    if(track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.currentItem());
                }

                if(listeningText.length() == 0) {
                    listeningText = getString(
                            R.string.listening_to,
                            AppMeta.getDefaultTitle(this, appColor)
                    );
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,listeningText);

                this.startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass()
                    );
                    this.startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position is saved before the list is rebuilt, so refreshPlaylistView can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if(!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
	    		return false;
			}
	    }
	    
	    return true;
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, 3 is an indeterminate progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio276185.this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(Audio276185.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so a recreated
                                        // activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio276185.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch, clears the
                                // pending item and removes the dialog so the next request builds a
                                // new one.
                                if(pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // Filled only while showingTrackInfo is set; otherwise the view keeps its previous
            // contents.
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                            trackInfoTitle : getString(R.string.track_has_no_title)
                    );
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text when the value is non-empty and
                // hides all three otherwise; the album, year, shoutcast and description sections
                // repeat the pattern.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the saved scroll offset is applied after the dialog has laid
                        // out its text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;

            if(item != null) {
                if (item.source.isLive()) {
                    // A live stream whose URI equals lastBadHtml skips the remote lookup and shows
                    // the item's own details.
                    if(isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        RemoteInfoTask.ResultCallback callback = new RemoteInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ItemResult itemResult) {
                                showTrackInfo(item, itemResult);
                            }
                        };

                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ItemResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // The dialog is filled from the item alone; the TrackInfo argument is not
                    // read.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    };

                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String path = item.uri;
                            // A playlist folder prefixes the asset path, for example folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder
                            // leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))  {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }  else {
                // Nothing to fetch: the progress dialog is removed on the next main-loop turn.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Sets the trackInfo fields from the item and an optional stream result. A result other than
     * ItemResult.empty(), compared by reference, adds its description below the title after a
     * blank line and builds five shoutcast lines: status, current and unique listeners, peak,
     * maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, ItemResult itemResult) {
        String shoutcast;
        if(itemResult != null && itemResult != ItemResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = itemResult.getDescription().length() > 0 ?
                    item.title + newline + newline + itemResult.getDescription() :
                    item.title;
            // Any online value other than 0 reads as online.
            shoutcast = getString(itemResult.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                         + newline
                         + getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners)
                         + newline
                         + getString(R.string.metadata_peak_listeners, itemResult.peakListeners)
                         + newline
                         + getString(R.string.metadata_max_listeners, itemResult.maxListeners)
                         + newline
                         + getString(R.string.metadata_bitrate, itemResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied, so onPrepareDialog hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then on the main looper swaps the progress dialog for the
     * track-info dialog with the scroll position reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ItemResult itemResult) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            fillTrackInfo(item, itemResult);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Second permission step: with storage write access it starts the ringtone service for the
     * mapped type; without it, it asks the system, first through an explanation dialog when the
     * platform advises one. The request code is the sound type, 1 to 3, which
     * onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type, which matches soundType for this
                                        // dialog because both were set on entry.
                                        ActivityCompat.requestPermissions(
                                                Audio276185.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing or dismissing clears the pending request.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the 1-to-3 codes to RingtoneManager types; any other code does nothing.
            switch(soundType) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: explains why write-settings access is needed and opens the system
     * screen for this package. The answer returns in onActivityResult under
     * SET_WRITE_SETTINGS_RESULT, which continues with the stored type and index.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingTrackIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.evnotro.gurisongs"));
                            startActivityForResult(intent, SET_WRITE_SETTINGS_RESULT);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Formats a track for sharing inside the "listening to" string. A title gets the non-empty
     * album, artist and year in brackets, so "Song" with album "A" and year "1999" gives "Song (A,
     * 1999)"; remote items add their URI. Without a title the URI alone is used, and with neither
     * the track part is empty.
     */
    private String buildListeningText(AudioItem item) {
        String track = "";

        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String tmp = title + " (";

                    if(hasAlbum) {
                        tmp += album;
                        if (hasArtist) {
                            tmp += ", " + artist;
                        }
                        if(hasYear) {
                            tmp += ", " + year;
                        }
                    } else if (hasArtist) {
                        tmp += artist;
                        if(hasYear) {
                            tmp += ", " + year;
                        }
                    } else if (hasYear) {
                        tmp += year;
                    }

                    tmp += ")";

                    title = tmp;
                }

                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                track = title;
            }else {
                String uri = item.uri;

                if(uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }


    /**
     * Shows the progress view in the refresh item; without the item it sets startProgressWhenReady
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;

        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows exactly one of play and pause; playing counts only while the service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ?
                    View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null value different from lastBadHtml; callers pass a track URI.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Delegates to TimeFormatter with whatever unit the service reports for positions.
     */
    private String formatSeconds(int durationInSeconds) {
        return TimeFormatter.format(durationInSeconds);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT
                );
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track as the given RingtoneManager type. It requires
     * mounted external storage, a playlist, a valid index and a non-live item, and ringtones also
     * require telephony; each failure shows its own message instead.
     */
    private void startSetRingtoneService(int index, int type) {
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if(sdCardAvailable) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
                if (item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(
                                Audio276185.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio276185.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    Intent intent = new Intent(Audio276185.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along with the item.
                    intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", type);

                    Audio276185.this.startService(intent);
                } else {
                    Toast.makeText(
                            Audio276185.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }

            } else {
                Toast.makeText(
                        Audio276185.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(
                    Audio276185.this,
                    message,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Takes a RingtoneManager type, not the 1-to-3 sound-type codes, and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;

        switch(soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }

        return getString(resId);
    }


    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SET_WRITE_SETTINGS_RESULT = 50;

    /**
     * The same listener serves both buttons and tells them apart by the which value; dismissing
     * goes to cancelListener.
     */
    private void showPermissionDialog(String text,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Codes 1 to 3 are the sound types passed to requestPermissions; a grant starts the ringtone
     * service for pendingTrackIndex. Pending state is cleared afterwards for every code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Continues a ringtone request once write-settings access is granted and a type and index are
     * still pending; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SET_WRITE_SETTINGS_RESULT:
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (M) no separate grant exists and the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch colour of -1 leaves the control bar background unchanged; the text colour always
     * goes to applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Applies playback broadcasts to the controls, ignoring them all unless the service is playing
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evnotro.gurisongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                intent.getIntExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for any other value, null included.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkAndShow();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkAndShow();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinkAndShow();

                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked, except when the placeholder is already
                            // showing.
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current row's look matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.evnotro.gurisongs.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.evnotro.gurisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(formatSeconds(position));
                }
            } else if("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnotro.gurisongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; text arriving while the service is stopped and
                // a real title is showing blanks the title.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio276185.this.getString(R.string.no_track);
                } else {
                    if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.evnotro.gurisongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.evnotro.gurisongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    // A message replaces the title; a missing one leaves it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A load or expansion installs the manager's playlist with
     * the stored modes and hands it to the service; a failed load starts an expansion; an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // list; a service with no list also counts.
                boolean mediaPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result travels through the manager's static holder; a null result leaves the
                // screen unchanged.
                final Playlist managedPlaylist = Audio276185_PlaylistManager.getCurrentPlaylist();
                if(managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading stores the list with the current modes.
                    savePlaylist();

                    if(mediaPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from resources, which saves the result.
                expandPlaylist();
            } else if("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as loading, except no separate save since the expansion was asked to save,
                // and the refresh animation is stopped even when no playlist came back.
                boolean mediaPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managedPlaylist = Audio276185_PlaylistManager.getCurrentPlaylist();
                if(managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(mediaPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.evnotro.gurisongs.Audio276185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS");

                if(error != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:

                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.evnotro.gurisongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
