/*
 * Drives an Android screen that lists a playlist of audio tracks and controls their playback
 * through AudioService, with downloads and cache state handled by AudioCacheService. onStart binds
 * both services and registers local broadcast receivers for player state, playlist loading and
 * ringtone results, and onStop unbinds and unregisters them again. The playlist is either built
 * directly from resource arrays in onCreate or loaded and expanded by Audio276206_PlaylistManager,
 * whose broadcasts replace the playlist field and push it to the service. Row clicks, the player
 * buttons and the per-track context menu become intents sent to the services; context menu entries
 * also set ringtones after a two-step permission check and open a track info dialog filled by
 * background tasks.
 */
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as both the row-click and row-context-menu
 * listener of PlaylistAdapter; refreshList constructs the adapter with this activity passed for
 * those roles.
 */
public class Audio276206 extends AndromoActivity
                      implements PlaylistAdapter.OnItemClickListener,
                                 PlaylistAdapter.OnItemContextMenuListener,
                                 View.OnClickListener
{
    /**
     * Returned by isToolbarEnabled; being static, it is shared by every instance of this activity.
     */
    private static boolean toolbarEnabled = true;
    /**
     * Shared checker that isParentReachable calls with the "material" argument.
     */
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();

    /** The toast used for short status messages */
    private Toast toast = null;
    
    /** Tracks which ringtone type and track a permission request is pending for */
    private int pendingPermissionRequest = -1;
    /**
     * Track position paired with pendingPermissionRequest, which holds the request code 1, 2 or 3
     * (ringtone, notification, alarm). Both are -1 when no request is in flight; the permission
     * result handlers, the granted branch of checkPermissionThenSet and the dialog cancel paths
     * reset them together, and onActivityResult continues a request only while both are set.
     */
    private int pendingPermissionTrack = -1;
    
    /** whether the service is bound */
    private boolean serviceBound = false;
    /** whether has called bindService */
    private boolean bindRequested = false;
    /** The audio player service. */
    private AudioService audioService;
    /** The audio cache service. */
    private AudioCacheService cacheService;
    /** whether the cache service is bound */
    private boolean cacheBound;
    private ServiceHandle serviceHandle;
    /** Receives status messages from AudioService. */
    private AudioServiceReceiver audioReceiver;
    /** Receives status messages from SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receives status messages from PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart registers the three receivers through it and onStop
     * unregisters them, so the activity hears these in-process broadcasts only while started.
     */
    private LocalBroadcastManager broadcastManager;
    
    /** Player controls */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** The type of the currently-operating player service. */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Set true when a configuration change retains a non-configuration instance and reset to false
     * in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** The current playlist */
    private Playlist playlist;
    /**
     * Background reconciliation of cache records, created each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
	/**
	 * True when the track resources must be expanded by the playlist manager rather than built in
	 * place. onCreate decides it, it survives recreation through the saved state, and onRestart
	 * and onStop only load, expand or save the playlist when it is set.
	 */
	private boolean playlistExpandable;
	/** Whether play requested while playlist is loading */
	private boolean resumePending;

    /**
     * The options menu refresh item, or null when the menu hasn't been created yet or the refresh
     * action was removed; the spinner helpers swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist goes through the
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the spin once the item exists.
     */
    private boolean startProgressWhenReady;

    /** Views associated with track info. Set by onCreateDialog. */
    private View trackInfoView;
    /**
     * Compared with a live item's URI by isNewHtml to decide whether the remote info fetch runs;
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /** Fetches track info off the UI thread. */
    TrackInfoTask pendingInfoTask;
    /** Track item info being retrieved. */
    AudioItem pendingItem;
    
    /**
     * Track info dialog state. showTrackInfo fills these strings, onPrepareDialog copies them into
     * the dialog views, and they are saved and restored with the instance so the dialog can be
     * rebuilt after recreation; showingTrackInfo is cleared when the dialog is closed with OK or
     * cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The text shown as the current track title */
    private String statusText;
    
    /**
     * Looked up again on every refreshPlaybackUi call and dropped in onStop, so it refers to the
     * seek bar of the current layout.
     */
    private SeekBar seekBar;
    /** Total time label */
    private TextView totalTimeView;
    /** Elapsed time label */
    private TextView currentTimeView;
    /** Title of current playing track */
    private TextView trackTitleView;
    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppMeta.getDefaultColor, and the value
     * is passed to AppMeta.getDefaultTitle when share text has no title of its own.
     */
    int fallbackColor = -1;
    /**
     * Icon and text tints for the player controls; applyColors recomputes both, and the shuffle
     * and repeat icon updaters pick between them to show a mode as on or off.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * Feature switches for the per-track context menu; each one both decides whether its entry is
     * added in onCreateItemContextMenu and is checked again before the chosen action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /** Current blinker visibility state */
    private boolean blinkVisible = false;
    
    /** Repeating delay for position update */
    private static final long POSITION_UPDATE_DELAY = 1000;
    
    /**
     * Created on the thread that constructs the activity, so runnables posted to it (dialog
     * removal and track info display) run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /** If non-negative index, play this track when service starts. */
    private int autoPlayTrack = -1;

    /** Binds to the player service. */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service hands back a ServiceBinder whose serviceRef yields the AudioService
            // instance; the cast assumes every service bound through this connection returns that
            // binder type.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Redraws the controls from the service's state right away, before the playlist
            // hand-off below.
            refreshPlaybackUi();

            if (audioService != null)
            {
                // A connection made while this playlist is paused restarts the blinking elapsed
                // time, matching what the Paused broadcast does.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinker != null) { blinker.start(); }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // Three cases: the service holds no tracks, so it takes this activity's playlist;
                // it holds the same playlist, so the activity adopts the service's instance, both
                // then share one current index and playback state, and the adapter is pointed at
                // it; or it holds a different playlist, which is left untouched.
                Playlist existingPlaylist = audioService.getPlaylist();
                if ((existingPlaylist == null) || (existingPlaylist.size() == 0))
                {
                    // set playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(existingPlaylist))
                {
                    playlist = existingPlaylist;

                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // A pending auto-play track wins over a pending resume, which starts track 0; both
                // flags are cleared here so the play request is sent only once even though
                // refreshList checks them too.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Icons are refreshed once the service is available, since getShuffleMode and
            // getRepeatMode consult the service when the preferences object is unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Binds to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The cache service is told which data files to use before the sync task starts
            // reading its records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio276206_cache.dat");

            // owner must be set before execute, because doInBackground reads every field through
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio276206.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // serviceHandle is dropped together with the cache connection.
            serviceHandle = null;
        }
    };

    /** Blinks the elapsed time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the elapsed-time label between visible and invisible.
        // stopBlinkAndShow() stops it and makes the label visible again.
        @Override
        public void run()
        {
            // The first tick hides the label because blinkVisible starts false: tick one sets
            // INVISIBLE and flips the flag to true, tick two sets VISIBLE and flips it back, and
            // so on. Nothing happens until the time label has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /** Runs every second to update progress. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs every POSITION_UPDATE_DELAY ms (1000) by re-posting itself on the seek bar; the
            // chain starts in refreshPlaybackUi and ends on the first tick where the service isn't
            // playing or the seek bar has been dropped.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // On -1 the value still goes to the seek bar, but the label shows "0:00"
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, POSITION_UPDATE_DELAY);
                    }
                }
            }
        }
    };
    
    /**
     * Dispatches on the clicked view's id. Play, pause and stop work only once the service is
     * bound, because each intent is addressed to audioService's own class and actions; prev and
     * next fall back to moving the local playlist cursor when the service is on another playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) { return; }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this activity's playlist and a cleared error count before the
                // play intent, so the TRACK_INDEX below (the current index, or 0 without a
                // playlist) refers to these tracks.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist it changes tracks itself; otherwise only the
            // local cursor moves and the list is redrawn, nothing is started, and without a
            // playlist a toast reports it.
            if (this.isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes; setShuffleMode applies the choice to both
            // playlists, stores it and shows the toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so three taps return
            // to the starting mode; each step is saved and announced by setRepeatMode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }

                case OFF:
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
        // position is played through playTrack.
        if (position < 0) { return; }

        // tracks list clicked
        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair, so
        // the numbers here and there must stay in step. Nothing is added for positions outside the
        // playlist.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem selected = playlist.getItem(position);
            if (selected != null)
            {
                // Track info is offered only when the row has an item; otherwise a generic header
                // title is used.
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasTelephony, so devices reporting no phone type
            // don't see it.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set when the menu was built; -1 goes straight to
        // the base class.
        int position = item.getItemId();
        
        if (position != -1)
        {
            // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 handle
            // download, playback and cache actions for the same position. Every handled group
            // returns true, while unknown groups return the base class's answer.
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // ringtone
                {
                    // Ringtone, notification and alarm share one flow: the system write-settings
                    // permission first (requestWriteSettings), then storage permission in
                    // checkPermissionThenSet, then setRingtone. The group number doubles as the
                    // permission request code that later selects the ringtone type.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings()) { checkPermissionThenSet(1, position); }
                        else { requestWriteSettings(1, position); }
                    }
                    break;
                }

                case 2: // notification sound
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings()) { checkPermissionThenSet(2, position); }
                        else { requestWriteSettings(2, position); }
                    }
                    break;
                }

                case 3: // alarm sound
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings()) { checkPermissionThenSet(3, position); }
                        else { requestWriteSettings(3, position); }
                    }
                    break;
                }

                case 4: // share
                {
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        // Share text comes from buildTitle, with the app's default title used when
                        // that yields an empty string; a null item or playlist only shows a toast
                        // and nothing is shared.
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null)
                            {
                                String title = this.buildTitle(selected);
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to,
                                                      AppMeta.getDefaultTitle(this, fallbackColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            selected.source.isLive();

                            // The progress dialog is shown first; onPrepareDialog for id 3 reads
                            // pendingItem and starts the matching info task, whose callback
                            // replaces the progress with the info dialog.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        // Live sources and items that can't be cached are skipped without any
                        // feedback.
                        if ((selected != null) &&
                            selected.isCacheable() &&
                            !selected.source.isLive())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // getService doesn't return an earlier PendingIntent for an equal
                            // intent in place of this one.
                            int pendingId = IdGenerator.next();
                            Playlist selectedPlaylist = playlist;
                            String trackTitle = selected.title;
                            Intent playIntent = new Intent("com.evnotro.gurisongs.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                            playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                    
                            // The play intent carries the playlist id, the manager's action prefix
                            // and, when non-empty, the track title.
                            if (selectedPlaylist != null) { playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", selectedPlaylist.id); }
                            playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio276206_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.evnotro.gurisongs.extra.TITLE", trackTitle);
                            }
                    
                            // load playlist action
                            Intent loadIntent = Audio276206_PlaylistManager.createLoadIntent(this, "Audio276206_playlist.json");
                            // The load request for the saved playlist file rides inside the play
                            // intent as a PendingIntent extra.
                            PendingIntent loadPendIntent = PendingIntent.getService(this,
                                                                                    IdGenerator.next(),
                                                                                    loadIntent,
                                                                                    0);
                            playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT", loadPendIntent);
                            
                            // This PendingIntent is handed to the cache service as the autoplay
                            // intent of the download; a null result only shows an error toast.
                            PendingIntent pendIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                            if (pendIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent through startService,
                                // which also starts the service if it isn't running.
                                if (cacheService != null)
                                {
                                    cacheService.download(selected.uri, false, true, pendIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    this.getApplicationContext(),
                                                                    AudioCacheService.class);

                                    cacheIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", selected.uri);
                                    cacheIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", pendIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected != null) &&
                            selected.isCacheable() &&
                            !selected.source.isLive())
                        {
                            // Download without autoplay: enqueued directly when bound, otherwise
                            // sent as a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(selected.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                this.getApplicationContext(),
                                                                AudioCacheService.class);

                                cacheIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: // cancel download
                {
                    // Cancelling needs the bound cache service; there is no intent route for it
                    // here.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                
                case 14: // play offline
                case 15: // cancel download and play offline
                {
                    // Groups 14 and 15 both come down to playTrack for the position.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: // pause
                {
                    // Pause and stop act only on the row that is the current track of the
                    // service's playlist, and first clear the error count and auto-resume.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: // stop
                {
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                }

                case 18: // reset position
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // On the service's current track the player seeks to 0 and the stored
                        // progress is zeroed; on any other row only the stored progress in the
                        // cache service is zeroed. The list is redrawn only when something
                        // changed, so not when the row isn't current and the cache service is
                        // unbound.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // delete file
                {
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            // Deletion goes through the bound cache service or, when unbound, a
                            // DELETE intent carrying the item's URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(selected.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DELETE",
                                                              null,
                                                              this.getApplicationContext(),
                                                              AudioCacheService.class);
                                deleteIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The
        // permission is checked again on return: if granted, the stored request continues into the
        // storage permission step; if not, the pending request is dropped. The base class always
        // sees the result too.
        switch (requestCode)
        {
            case 50: // write settings permission screen
            {
                if (this.canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) &&
                        (pendingPermissionTrack != -1))
                    {
                        this.checkPermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps run in this order: inflate the control bar, wire the buttons, set up the list,
        // restore saved state, read the auto-play extra, then build or load the playlist, load
        // ads, record rotation and tint the controls.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio276206_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub; onToolbarSwatchReady later looks up R.id.music_controls after the
            // stub has been replaced.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) { stub.setVisibility(View.GONE); }
        }

        // The button fields are filled only if still empty, then given this activity as click
        // listener; any button absent from the layout is skipped.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size doesn't depend on its contents, so RecyclerView need not remeasure
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) { fallbackColor = AppMeta.getDefaultColor(this); }

        boolean restoringTrackInfo = false;
        // After recreation, dialog state, the status title and the menu flags come back from the
        // bundle. restoringTrackInfo becomes true when the info dialog was showing or a fetch was
        // pending, which later forces the load age limit to 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { restoringTrackInfo = true; }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes the text back into statusText.
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra of -1 or none means no auto-play; otherwise the index is
            // played once both the service and the playlist are ready, in onServiceConnected or
            // refreshList.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
    	// A play-on-load request never carries over into a new instance.
    	resumePending = false;

        // If the playlist manager is idle, non-expandable tracks are built here from the four
        // resource arrays and shown immediately, while expandable ones are requested from the
        // saved file. If the manager is busy, the activity waits for its broadcast instead of
        // starting another job.
        if (!Audio276206_PlaylistManager.isLoadingOrExpanding(this))
        {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276206_track_types, R.array.Audio276206_track_files);
			if (!playlistExpandable)
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key is set in expandPlaylist, so both builders produce a playlist with
				// the same key.
				expander.key = "Audio276206/playlist_760364_679314_276206";
				Playlist.PlaylistExpander withTracks = expander.withResources(this,
	                                               R.array.Audio276206_track_files,
	                                               R.array.Audio276206_track_titles,
                                                   R.array.Audio276206_track_descriptions,
	                                               R.array.Audio276206_track_types);
				withTracks.syncMode = Playlist.SyncMode.AUTOMATIC;
				withTracks.shuffleMode = this.getShuffleMode();
				withTracks.repeatMode = this.getRepeatMode();
				withTracks.ownerClassName = this.getClass().getName();
				this.playlist = withTracks.build();
					
				this.refreshList();
			}
			else
			{
				needRefreshAction = true;
				// Sent as the manager's maximum age: 86400000 ms, i.e. 24 hours, normally, and 0
				// when the info dialog is showing or being restored.
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				this.loadPlaylist(maxAgeMillis);
			}
        }
        else // playlist Manager is loading
        {
            // Only a fresh start computes expandability here; after recreation the restored flags
            // stand. The refresh item is kept exactly when the playlist is expandable.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276206_track_types, R.array.Audio276206_track_files);
                needRefreshAction = this.playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested; with no menu yet the request
            // waits in startProgressWhenReady.
            if (Audio276206_PlaylistManager.isExpanding(this))
            {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into contentAdLayout here and again whenever onDelayedAdLoad runs.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the foreground colour from the toolbar theme.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; both
        // are managed dialogs whose content is set in onPrepareDialog.
        switch (id)
        {
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio276206.this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                // Clearing showingTrackInfo on OK or cancel stops the dialog from being saved as
                // showing and rebuilt after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }

            case 3: // progress
            {
                ProgressDialog dialog = new ProgressDialog(Audio276206.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the fetch and removes dialog 3, so the
                        // next showDialog(3) builds a new one. Nothing happens when no task is
                        // pending.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item always sits in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        boolean handled = false;

        // The refresh item is kept only when the playlist is managed, and its reference is stored
        // for the spinner helpers; when removed, refreshItem stays null and spinner calls only
        // change the pending flag.
        if (needRefreshAction)
        {
            // actionbar progress
            refreshItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed starts now that the refresh item is
            // available. startRefreshSpinner() then clears the pending flag.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class receives the inflater and handled, which stays false here.
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // An in-flight info task is cancelled and the pending item dropped so no callback goes on
        // to show a dialog for this instance; the service reference is released as well.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private String buildTitle(AudioItem item)
    {
        // Builds the share line from title, album, artist and year. E.g. title "Song" with album
        // "Hits" and year "1999" gives "Song (Hits, 1999)"; with only an artist it is "Song
        // (Artist)". Remote items get a space and their URI appended. Without a title the URI
        // alone is used, and without either the text is empty. The result always passes through
        // the listening_to format string.
        String title = "";

        if ((item != null) &&
            (item.title != null) && (item.title.length() > 0))
        {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasYear = (year != null) && (year.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);

            if (hasAlbum || hasArtist || hasYear)
            {
                title += " (";
                if (hasAlbum)
                {
                    title += album;

                    if (hasArtist)
                    {
                        title += ", " + artist;
                    }
                    if (hasYear)
                    {
                        title += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    title += artist;

                    if (hasYear)
                    {
                        title += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    title += year;
                }

                title += ")";
            }

            if (item.isRemote())
            {
                if (title.length() > 0) { title += " "; }
                title += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            title = item.uri;
        }
        title = getString(R.string.listening_to, title);

        return title;
    }

    private void checkPermissionThenSet(int requestCode, int track)
    {
        // Stores the request, then checks storage permission. Without it, either a rationale
        // dialog whose OK issues the request or a direct request follows; the request code is the
        // ringtone kind, so onRequestPermissionsResult knows what to set. With it, the ringtone
        // kind is applied at once and the pending pair is cleared.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = track;
        
        boolean isPermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!isPermissionGranted)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale)
            {
                // explain first, then request the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field rather than the parameter, since this runs
                                // later, when the user answers the dialog.
                                ActivityCompat.requestPermissions(Audio276206.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                
                this.showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case 1:
                {
                    this.setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    this.setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    this.setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that set handled return true; others reach the base class. Repeat items need a
        // playlist, and the shuffle items leave handled false, so after changing the mode they are
        // still passed to the base class.
        int id = item.getItemId();
        boolean handled = false;

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (id)
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The list's scroll position is saved before the playlist is re-expanded and
                // replaced.
                this.savePosition();
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.goto_current_track:
            {
                // Answers with the no-current-track toast every time.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String title = "";

                // The service's current track is preferred: its title unless it equals the
                // no_track text, followed by its URI when remote. Without a service track, the
                // playlist's current item goes through buildTitle; if nothing yields text, the
                // default app title is used.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (title.length() > 0) { title += " "; }
                        title += currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.currentItem();
                        title = buildTitle(currentItem);
                    }
                }

                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppMeta.getDefaultTitle(this, fallbackColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback index are written whenever the screen leaves the
        // foreground.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // dialog track info
            {
                // Dialog 2 is filled only while showingTrackInfo is set. Each optional field hides
                // its heading, underline and text when empty and shows them otherwise; the title
                // falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null))
                {
                	TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
	                if (titleTextView != null)
	                {
	                    String title = getString(R.string.track_has_no_title);

	                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
	                    {
	                        title = trackInfoTitle;
	                    }
	                    titleTextView.setText(title);
	                }

	                View artistHeading = null;
	                View artistUnderline = null;
	                TextView artistTextView = null;
	                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	                artistUnderline = trackInfoView.findViewById(R.id.artist_line);
	                artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	
	                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
	                {
	                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
	                    if (artistUnderline != null) { artistUnderline.setVisibility(View.VISIBLE); }
	                    if (artistTextView != null)
	                    {
	                        artistTextView.setText(trackInfoArtist);
	                        artistTextView.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
	                    if (artistUnderline != null) { artistUnderline.setVisibility(View.GONE); }
	                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
	                }

	                View albumHeading = null;
	                View albumUnderline = null;
	                TextView albumTextView = null;
	                albumHeading = trackInfoView.findViewById(R.id.album_heading);
	                albumUnderline = trackInfoView.findViewById(R.id.album_line);
	                albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
	
	                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
	                {
	                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
	                    if (albumUnderline != null) { albumUnderline.setVisibility(View.VISIBLE); }
	                    if (albumTextView != null)
	                    {
	                        albumTextView.setText(trackInfoAlbum);
	                        albumTextView.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
	                    if (albumUnderline != null) { albumUnderline.setVisibility(View.GONE); }
	                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
	                }

	                View yearHeading = null;
	                View yearUnderline = null;
	                TextView yearTextView = null;
	                yearHeading = trackInfoView.findViewById(R.id.year_heading);
	                yearUnderline = trackInfoView.findViewById(R.id.year_line);
	                yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

	                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
	                {
	                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
	                    if (yearUnderline != null) { yearUnderline.setVisibility(View.VISIBLE); }
	                    if (yearTextView != null)
	                    {
	                        yearTextView.setText(trackInfoYear);
	                        yearTextView.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
	                    if (yearUnderline != null) { yearUnderline.setVisibility(View.GONE); }
	                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
	                }

	                View shoutcastHeading = null;
	                View shoutcastUnderline = null;
	                TextView shoutcastTextView = null;
	                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	                shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
	                shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

	                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
	                {
	                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
	                    if (shoutcastUnderline != null) { shoutcastUnderline.setVisibility(View.VISIBLE); }
	                    if (shoutcastTextView != null)
	                    {
	                        shoutcastTextView.setText(trackInfoShoutcast);
	                        shoutcastTextView.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
	                    if (shoutcastUnderline != null) { shoutcastUnderline.setVisibility(View.GONE); }
	                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
	                }

	                View descriptionHeading = null;
	                View descriptionUnderline = null;
	                TextView descriptionTextView = null;
	                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	                descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
	                descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

	                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
	                {
	                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
	                    if (descriptionUnderline != null) { descriptionUnderline.setVisibility(View.VISIBLE); }
	                    if (descriptionTextView != null)
	                    {
	                        descriptionTextView.setText(trackInfoDescription);
	                        descriptionTextView.setVisibility(View.VISIBLE);

	                        // restore the saved scroll position
	                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                        if (scrollView != null)
	                        {
	                            // The saved scroll offset is posted so it is applied after the
	                            // dialog content has been laid out; scrolling before layout has no
	                            // content height to move within.
	                            scrollView.post(new Runnable()
	                            {
	                                @Override
	                                public void run()
	                                {
	                                    scrollView.scrollTo(0, trackInfoScrollY);
	                                }
	                            });
	                        }
	                    }
	                }
	                else
	                {
	                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
	                    if (descriptionUnderline != null) { descriptionUnderline.setVisibility(View.GONE); }
	                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
	                }
                }
                
                break;
            }

            case 3: // track info progress dialog
            {
                // Dialog 3 starts the fetch for pendingItem. Live items whose URI differs from
                // lastBadHtml go to RemoteInfoTask; other live items get an empty result at once.
                // Assets are opened from the assets folder and other items go to FileMetadataTask;
                // for these two the callback ignores the TrackInfo and passes ItemResult.empty().
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        if (this.isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            // the dialog is dismissed by showTrackInfo()
                            RemoteInfoTask.ResultCallback completionHandler = new RemoteInfoTask.ResultCallback()
                            {
                                @Override
                                public void onResult(ItemResult result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };

                            RemoteInfoTask task = new RemoteInfoTask(completionHandler);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        InfoCallback completionHandler = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, ItemResult.empty());
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(completionHandler);
                            pendingInfoTask = task;

                            try
                            {
                                String origFilePath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset path: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the URI unchanged.
                                String filePath = ((audioFolder != null) && !"".equals(audioFolder)) ?
                                                  audioFolder + "/" + origFilePath : origFilePath;

                                task.execute(this.getAssets().openFd(filePath));
                            }
                            catch (IOException e)
                            {
                                // If the asset can't be opened the task and item are dropped, and
                                // the removal of the progress dialog is posted so it runs after
                                // showDialog has finished preparing it.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask infoTask = new FileMetadataTask(completionHandler);
                            pendingInfoTask = infoTask;

                            infoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // item was previously canceled, remove the dialog
                    if (handler != null)
                    {
                        // pendingItem is null when the fetch was cancelled or has already
                        // finished, so the progress dialog is removed once this prepare call has
                        // returned.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem shuffle = null;
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffle = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    shuffle = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffle != null) { shuffle.setChecked(true); }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = this.getRepeatMode();
                MenuItem modeItem = null;
                switch (mode)
                {
                    // Any repeat mode not listed checks the off entry.
                    default:
                    case OFF:
                    {
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    
                    case ONE_TRACK:
                    {
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1 to 3 come from checkPermissionThenSet and select the ringtone kind; on a
        // grant the stored track is set. Whatever the code or result, the pending pair is cleared
        // afterwards.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only managed playlists are refreshed: an EXPANDED status re-expands from resources,
        // SAVED reloads the file with the 24 hour limit, and any other status does nothing.
        if (this.playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio276206_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Whether the given URI differs from the last one that yielded no usable track info. */
    private boolean isNewHtml(String currentHtml)
    {
        // A null URI never counts as new.
        return (currentHtml != null) && !currentHtml.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate. The scroll offset is read from the live
        // dialog view only while the info dialog is showing; otherwise no TrackInfoScrollY entry
        // is written.
        AudioItem pending = pendingItem;
        if (pending != null)
        {
            outState.putParcelable("GettingTrackInfo", pending);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bindService before the first connection arrives; onStop
        // resets both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.evnotro.gurisongs.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            startIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the START intent carries
            // PLAYER_TYPE 0.
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so it is true as soon as binding is
            // accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, this, AudioCacheService.class),
                                     cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it doesn't exist yet, and each is paired
        // with an unregister in onStop.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.broadcast.STATE_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnotro.gurisongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are redrawn from whatever service state is already known.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A managed playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio276206_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed once bindService was called, even if the connection never arrived,
        // since the binding request itself stays registered.
        if (serviceBound || bindRequested)
        {
            unbindService(this.audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups on the next start; a null trackTitleView also lets
        // refreshPlaybackUi take the title from the service again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spin request.
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // A background of -1 leaves the control bar colour alone; the foreground colour goes to
        // applyColors, where -1 again means use the theme.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return toolbarEnabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio276206_activity_title);
    }

    /** Returns the name of the analytics event. */
    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    private void applyColors(int fgColor)
    {
        int appTheme;

        // With fgColor -1 the primary colour comes from the toolbar theme when the theme attribute
        // resolves, otherwise the previous primaryIconColor is kept. The secondary colour starts
        // equal to the primary and is replaced by the theme's secondary colour derived from it.
        // Play, pause, prev, next and the title and time texts take the primary colour; shuffle
        // and repeat take the secondary.
        if (fgColor == -1)
        {
            appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (appTheme != 0)
            {
                fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, appTheme));
                this.primaryIconColor = fgColor;
            }
        }
        else
        {
            this.primaryIconColor = fgColor;
        }

        this.secondaryIconColor = this.primaryIconColor;

        appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (appTheme != 0)
        {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, appTheme), this.primaryIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null)
        {
            txtView.setTextColor(this.primaryIconColor);
        }

        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null)
        {
            txtView.setTextColor(this.primaryIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        txtView = (TextView)findViewById(R.id.time_total);
        if (txtView != null)
        {
            txtView.setTextColor(this.primaryIconColor);
        }
    }
    
    /**
     * Shuffle and repeat modes live in this named preference file, while list position and
     * playback index use getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.evnotro.gurisongs.AudioActivity",
                                                            Context.MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // The stored string must be an enum constant name, since valueOf throws
            // IllegalArgumentException otherwise; an absent key reads as OFF. The playlist, then
            // the service, then OFF are consulted only when the preferences object is null.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // Same rules as getRepeatMode: an absent key reads as SEQUENTIAL, and a name outside
            // the enum makes valueOf throw.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is fully visible (-1). With a
            // playlist, its playback state name and current index are written too. commit writes
            // synchronously, so the values are stored by the time this returns.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) { position = 0; }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The mode reaches the service, the local playlist and the icon before being stored; the
        // toast appears only for non-empty text, so menu choices passing null stay silent.
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }
        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            this.showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist
        // gets the same mode but is shuffled only when sharesOrderWith reports that it doesn't
        // share the local list's order. Switching to SEQUENTIAL only changes the mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isSameAs = (playlist != null) && serviceList.sharesOrderWith(playlist);
                if (!isSameAs)
                {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            this.showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it with the primary colour; every other
            // mode resets the plain shuffle drawable with the secondary colour.
            switch (shuffle)
            {
                case SHUFFLE:
                {
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // OFF and unlisted modes use the secondary colour; ONE_TRACK switches to the
            // repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with the primary colour.
            switch (repeat)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once, with this activity as its click and context-menu listeners,
        // and later loads only swap its playlist.
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276206));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePosition, or 0 if none was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // Auto-play and resume are settled here only when both playlist and service exist. A
        // request plays only if the service is still loading or is paused on another playlist;
        // e.g. with auto-play track 2 while the service is paused on this same playlist, nothing
        // plays but the request is still dropped. With neither request set, the method returns
        // early.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() ||
                    (audioService.isPaused() && !isSameAs))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (resumePending)
            {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() ||
                    (audioService.isPaused() && !isSameAs))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            resumePending = false;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                // One Toast is reused, so a new message replaces the text of the one being shown
                // instead of queuing another.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int position)
    {
        // The local cursor moves even when nothing can play yet. The item is fetched through the
        // adapter, so the row must exist there; without the item or the service, nothing is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackUi set the title from the service for
            // the new track.
            trackTitleView = null;

            // If the service isn't bound yet, the same intent is used to bind, and bindRequested
            // makes onStop unbind it.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Starts the service that sets the given track as a ringtone.
     * @param position The track position.
     * @param type The ringtone type defined by RingtoneManager.
     */
    private void setRingtone(int position, int type)
    {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // found, source not live, and telephony for the ringtone type; each failure shows a toast,
        // naming the sound kind where the message takes one.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null)
        {
            if (item.source.isLive())
            {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService gets the item, the playlist's folder and the RingtoneManager
            // type; its outcome arrives through SetRingtoneReceiver.
            Intent ringIntent = new Intent(this, SetRingtoneService.class);
            ringIntent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", item);
            ringIntent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringIntent.putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", type);

            startService(ringIntent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Applies a newly loaded playlist to the audio service, keeping the current track. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign playlist before calling, so isIdentical compares the service's list with
        // the new one, and identical lists skip the index work. A different playlist leaves the
        // service alone. For the same playlist, the service's index is kept while it still points
        // at the service's current item; otherwise that item is looked up in the new list by
        // equality, then by URI, e.g. index -1 with the current URI at row 7 yields 7. Valid
        // results become the new list's index.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareSync();

                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // find current item in the new track list
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already had a list and wasn't left alone above, the new
                // list takes its playback state; a service without a list simply receives the new
                // one.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /** Whether the cached file at the given path exists. */
    private boolean isCacheFilePresent(String path)
    {
        // False when the cache service is unbound or the path is null or empty; otherwise the path
        // is resolved through getCachePath and checked on the file system.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
               new File(cacheService.getCachePath(path)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts; onStart registers it for
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback leaves these controls alone.
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }
            
            if ("com.evnotro.gurisongs.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                intent.getIntExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updateControls(false);
                        stopBlinkAndShow();

                        String noTrack = getString(R.string.no_track);
                        // The title is cleared on stop unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(noTrack))
                        {
                            // clear the title when stopped
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updateControls(true);
                        stopBlinkAndShow();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinkAndShow();
                        break;
                    }

                    case Paused:
                    {
                        updateControls(false);
                        // Paused starts the elapsed-time blink; Preparing, Playing and Stopped
                        // stop it and show the label.
                        if (blinker != null) { blinker.start(); }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after every state change so their per-track indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnotro.gurisongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.evnotro.gurisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.evnotro.gurisongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped is
                // blanked unless the title already shows no_track, so a stopped player shows
                // either an empty title or the no_track text.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    String noTrack = getString(R.string.no_track);
                    if ((statusText != null) && !statusText.equals(noTrack))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.evnotro.gurisongs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evnotro.gurisongs.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a null message changes nothing.
                String message = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results; loaded and expanded playlists are taken from
     * Audio276206_PlaylistManager.getLoadedPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field changes: true when the service has no playlist or
                // holds the one being replaced.
                boolean isSame = (audioService != null) &&
                                 ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

            	Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The loaded list takes the stored repeat and shuffle modes, then is synced to the
                // service, shown, saved back through the manager and, when isSame, set on the
                // service again.
                Playlist loadedPlaylist = Audio276206_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            }
            else if ("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist, the tracks are expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSame = (audioService != null) &&
                                 ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio276206_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops even when no playlist was handed back.
                stopRefreshSpinner();
            }
            else if ("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evnotro.gurisongs.Audio276206.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String statusName = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evnotro.gurisongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist off the UI thread and reconciles each tracked URI's cache record with its
     * file and with the player. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio276206 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            
            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                // Both switches are read once per run.
                final boolean isCacheEnabled = NetworkUtils.isCacheEnabled();
                final boolean isDownloadEnabled = NetworkUtils.isQueueEnabled();

                if (owner.audioService != null)
                {
                    boolean isSameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // row instead of the service's current item.
                    AudioItem serviceItem = isSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameTrack(serviceItem);
                            if (owner.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Pinned items are marked not downloaded when caching is off or
                                // the file is gone. Unpinned DOWNLOADED items are re-marked
                                // downloaded when the file exists and reset to NONE when not; both
                                // outcomes count as an update.
                                if (cacheItem.pinned)
                                {
                                    if (!(isCacheEnabled && owner.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        // file deleted
                                        owner.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (isCacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED records are queued again when downloads are enabled and
                                // the item can be cached and isn't live. PLAYING or STREAMING
                                // records for a track the service isn't on become STOPPED.
                                if (isDownloadEnabled && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                          (status == CacheItem.CacheStatus.STREAMING)) &&
                                         (!isSameList || !isSameItem))
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; any other player state leaves the record untouched via
                            // continue.
                            if (isSameList && isSameItem)
                            {
                                CacheItem.CacheStatus newStatus;
                                if (owner.audioService.isPlaying())
                                {
                                    newStatus = owner.audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                owner.cacheService.setStatus(uri, newStatus);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run: pinned items whose file
                    // exists are skipped, and unpinned items are touched only when DOWNLOADED.
                    final int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (isCacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    // file deleted
                                    owner.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isCacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The background result is a Boolean; a cancelled or unchanged run leaves the list as
            // it is.
            boolean updated = ((Boolean)result).booleanValue();

            if (!isCancelled() && updated && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

	private void loadPlaylist(long maxAgeMillis)
	{
        // Asks the manager to load the saved playlist file with the given age limit; the outcome
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.evnotro.gurisongs.Audio276206.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio276206_PlaylistManager.class);
	            	
        loadIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276206_playlist.json");
        loadIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
	}

    private boolean isPlayingThisPlaylist()
    {
    	// True whenever the service holds the same playlist, in any playback state, including
    	// stopped or paused.
    	return (audioService != null) && (playlist != null) &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API level M; below that this returns true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        // No TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE counts as
        // none.
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            hasTelephony = true;
        }
        return hasTelephony;
    }

	private void expandPlaylist()
	{
        // The manager gets a playlist built without the resource arrays through setLoadedPlaylist,
        // and the four resource ids in the intent; it is asked to save after expanding, and the
        // result returns as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING. The handoff has to
        // happen before startService.
        Intent expandIntent = new Intent("com.evnotro.gurisongs.Audio276206.PlaylistManager.action.EXPAND",
                                         null,
                                         this.getApplicationContext(),
                                         Audio276206_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.key = "Audio276206/playlist_760364_679314_276206";
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        Audio276206_PlaylistManager.setLoadedPlaylist(expander.build());
        
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276206_track_files);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276206_track_titles);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276206_track_descriptions);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276206_track_types);
        
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276206_playlist.json");
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        this.startService(expandIntent);
        
        this.startRefreshSpinner();
	}

	private void savePlaylist()
	{
        // The current playlist is handed over through the manager's static slot before the SAVE
        // intent is started, since the intent itself carries only the file name.
        Intent saveIntent = new Intent("com.evnotro.gurisongs.Audio276206.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio276206_PlaylistManager.class);
        
        saveIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276206_playlist.json");
        Audio276206_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
	}

    /**
     * Starts the refresh spinner. Without a menu item yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu() starts it later.
     */
    private void startRefreshSpinner()
    {
        // spin later if the refresh item isn't available yet
        boolean spinWhenReady = true;
        if (refreshItem != null)
        {
            spinWhenReady = false;
            // The action view switches to the progress layout right away when the menu item
            // exists.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }

        startProgressWhenReady = spinWhenReady;
    }

    private void stopRefreshSpinner()
    {
        // Clearing the pending flag too means a menu created later won't start a spin.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // With the service on this playlist, the seek bar is enabled and scaled to the track
        // duration, position and total time are shown, the title comes from the service only when
        // none is set or it reads no_track, and the progress loop starts if playing. Otherwise
        // everything resets to 0:00 and no_track, the blink stops and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);

                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    length = audioService.getDuration();
                    String durationText = length != -1 ?
                                                    TimeFormatter.format(length) : "0:00";
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh; only user drags seek, and only while
                // the service holds this playlist, though the time label follows the drag in
                // either case.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // update player
                                audioService.seekTo(progress);
                            }

                            // update display
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updateControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);

                String durationText = "0:00";
                setCurrentTimeText(durationText);
                setTotalTimeText(durationText);

                setTrackTitle(getString(R.string.no_track));

                stopBlinkAndShow();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
    
    private void setCurrentTimeText(String durationText)
    {
        // The label is looked up on first use and then kept.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(durationText);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view can't be found, so it is still saved with the
        // instance and compared against no_track elsewhere.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    void showTrackInfo(final AudioItem item, final ItemResult result)
    {
        // Clears the pending fetch at once, then does the dialog work on the handler's thread
        // whatever thread the callback arrives on: the progress dialog is removed, the info fields
        // are filled, and showDialog(2) leads to onPrepareDialog copying them into the views.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    String shoutcastInfo;
                    if ((result != null) &&
                        (result != ItemResult.empty()))
                    {
                        // A non-empty result appends its description to the title after a blank
                        // line and builds a five-line status block: online or offline, current and
                        // unique listeners, peak, maximum and bitrate. Any non-zero online value
                        // picks the online status string.
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = (result.getDescription().length() > 0) ?
                                         item.title + newline + newline + result.getDescription() : item.title;

                        shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are always cleared, so the dialog hides those
                    // sections; the description comes from the item and the scroll returns to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTotalTimeText(String durationText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(durationText);
        }
    }

    private void updateControls(boolean playing)
    {
        // Pause shows only when playing is true and the service holds this playlist; e.g. playing
        // true for another playlist still shows play.
        boolean active = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    void stopBlinkAndShow()
    {
        // The label is forced visible so a blink stopped in its hidden phase doesn't leave the
        // time blank; both the blinker and the label must exist for anything to happen.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getTypeLabel(int type)
    {
        int resId;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument; the
        // cancel listener covers the dialog being cancelled without a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio276206.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void requestWriteSettings(int requestCode, int track)
    {
        // Stores the request, then asks the user to open the system screen for this package's
        // write-settings permission. That screen is started with request code 50, which
        // onActivityResult uses to resume; the Cancel button or cancelling the dialog clears the
        // pending pair.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = track;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnotro.gurisongs"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
}
