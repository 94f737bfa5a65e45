/*
 * Runs the screen that lists audio tracks and drives their playback. It binds to a playback
 * service and a cache service in onStart and unbinds both in onStop. It sends control intents to
 * the playback service, and local broadcasts from that service report state, position and title
 * changes back to the seek bar, buttons and title view. The playlist field is either built
 * straight from resource arrays in onCreate or, when expandable, loaded or expanded by a playlist
 * manager service; that service's broadcasts install the list in the adapter and hand it to the
 * playback service. Broadcast handling and the previous and next buttons first check whether the
 * service holds the same playlist as this screen. Long-pressing a row offers track info, sharing,
 * caching and setting the track as ringtone, notification or alarm sound; the last passes through
 * a write-settings step, a storage permission step and then a ringtone service, with the pending
 * request and track carried between steps in two fields.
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

import com.evnotro.gurisongs.AudioService.PlaybackState;
import com.evnotro.gurisongs.Playlist.AdvanceTrigger;
import com.evnotro.gurisongs.Playlist.RepeatMode;
import com.evnotro.gurisongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This activity shows the audio player and the list of audio
 * recordings.
 * 
 * The main part of the activity, namely the list, is implemented by
 * PlaylistAdapter.
 * 
 */
public class Audio276313 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Inner class to receive messages from the AudioService telling this
     * activity what button to show or the progress bar position.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action. Every action is ignored unless the playback service
         * currently holds this screen's playlist, so a second audio screen's broadcasts do not
         * disturb this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts only matter while our playlist is the one
            // loaded in the service.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            // The state arrives as an enum constant name. PlaybackState.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing, so the sender must always include a valid state.
            if ("com.evnotro.gurisongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                intent.getIntExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                
                switch (state) {
                // The broadcast carries no title, so on Preparing it is read from the service.
                // Calling showCurrentTime stops any pause blinking before the new track's time is
                // shown.
                case Preparing:
                    // When we start a new track, scrub the seekbar
                    // to the left.
                    if (audioService != null) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    updatePlayButtons(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                    
                // updatePlayerUi reads the duration, position and title from the service and
                // restarts the once-a-second progress updater, because the updater stops
                // rescheduling itself whenever the service is not playing.
                case Playing:
                    updatePlayerUi();
                    updatePlayButtons(true);
                    showCurrentTime();
                    break;

                // Pausing leaves the time on screen but starts the blinker, which toggles the
                // current-time view; the Preparing, Playing and Stopped cases stop it again
                // through showCurrentTime.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                    
                // onStop clears the seekBar field, so a Stopped broadcast that arrives after a
                // restart looks the view up again before resetting it.
                case Stopped:
                    // When the audio stops, scrub the seekbar to the
                    // beginning.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    
                    updatePlayButtons(false);
                    showCurrentTime();
                    // The title is blanked on stop, except when it already shows the no-track
                    // text; that message stays on screen.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                
                // Each state change redraws every row so the adapter can show the new state on the
                // current track. This relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            else if ("com.evnotro.gurisongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which updatePlayerUi
                // sets from the service duration. The same value is formatted as text for the
                // current-time view.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnotro.gurisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            
            else if ("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnotro.gurisongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text is
                // blanked when the service is stopped and the title is not already the no-track
                // string, which matches the Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == PlaybackState.Stopped) &&
                        (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = ""; // no title means no text when stopped
                }
                
                setTrackTitle(nowPlayingText);
            }
            
            else if ("com.evnotro.gurisongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, which also stores it in statusText; a
                // broadcast without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
        
    }


    /**
     * Inner class to receive messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    
    /**
     * Inner class to receive messages from the SetRingtoneService, which
     * is what sets the ringtone, notification or alarm.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to show
            }
            else if ("com.evnotro.gurisongs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to show
            }
        }
    }


    /**
     * Inner class to receive messages from the PlaylistManager, which
     * loads, saves and expands the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies to the load, expand and save requests sent by
         * loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the old local list. It is true when the service has no list
                // or holds the same one, and false when the service plays some other playlist,
                // which must not be swapped out.
                boolean replaceCurrentList = ((audioService != null) &&
                              ((audioService.getPlaylist() == null) ||
                              (audioService.getPlaylist().isSamePlaylist(playlist))));
                
                // The modes are read from preferences because, as noted below, the stored playlist
                // does not carry them.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the result in a static holder rather than in the broadcast. A
                // null result means there is nothing to apply, and the UI is left untouched.
                Playlist loadedPlaylist =
                   Audio276313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved playlist does not keep the repeat and
                    // shuffle modes, so use the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // syncServicePlaylist copies the service's current track index into the new
                    // list when the service holds the same playlist, so the highlighted row stays
                    // on the playing track.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writing the list back right after loading stores it again through the
                    // manager, together with the index set by syncServicePlaylist.
                    savePlaylist();
                    
                    if (replaceCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // Blinking is restarted when the service is paused on this playlist, because a
                    // freshly loaded list otherwise shows a steady time.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            
            else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too old load falls back to building the list again from resources,
                // which also shows the refresh progress.
                expandPlaylist(); // try again from the beginning
            }
            
            else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the loaded case, except that no save is sent here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden even when no playlist came back.
                boolean replaceCurrentList =
                        ((audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          (audioService.getPlaylist().isSamePlaylist(playlist))));
                
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio276313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved playlist does not keep the repeat and
                    // shuffle modes, so use the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (replaceCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                
                hideRefreshProgress();
            }
            
            else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            
            else if ("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum constant name; valueOf throws for an unknown one. Only an
                // expanding error has something to undo, namely the refresh progress started by
                // expandPlaylist.
                String statusName = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                        
                    case ERROR_LOADING:
                        break;
                        
                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }


    
    /**
     * This Runnable goes with the BlinkTimer.
     * 
     * While the player is paused the current time blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the visibility first and then flips the flag, so the ticks alternate
            // visible and invisible. While the view has not been looked up yet, a tick does
            // nothing and the flag stays put.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
       }
    });

    
    /**
     * This Runnable goes with the SeekBar.
     * 
     * It is a single instance that reposts itself every second while
     * the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of -1 means the service has none; the bar still receives the value and
            // the time reads 0:00. The runnable posts itself again 1000 ms later only while the
            // service is playing, so the chain ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    
    /**
     * Lower-cases the fixed word and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    
    /**
     * Whether we may write system settings, which is needed to set
     * a ringtone on Marshmallow and later.
     * @return
     */
    private boolean canWriteSettings() {
        // Below API 23 (M) the system settings need no runtime grant, so the result stays true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    
    /**
     * Builds the "listening to" text used for sharing.
     * @param item
     * @return
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts and the parentheses when
        // all three are empty, and appends the URI for remote items. For example, title "Intro",
        // no album, artist "Band" and year "1999" give "Intro (Band, 1999)". An item without a
        // title falls back to its URI. Every result, even an empty one, is passed through the
        // listening_to format string.
        String text = "";
        if (item != null) {
            String title = item.title; 
            if ((title != null) && (title.length() > 0)) {
                // Show some other info.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }
    
    
    /**
     * Makes sure we may write to external storage before setting a
     * sound, asking the user when needed.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // The request code and track are stored before anything else, because the rationale dialog
        // and onRequestPermissionsResult run later and read them from these fields.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        // When the permission is already granted, the sound is set at once and the pending pair is
        // cleared in the final branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Inform user why we need it, then request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending request code is sent along so that
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart when the answer comes back.
                                    ActivityCompat.requestPermissions(
                                          Audio276313.this,
                                          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or dismissing the explanation clears the pending
                                    // pair, so onActivityResult or the result callback cannot act
                                    // on a stale request.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dialog canceled
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // No explanation needed, can request permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Maps the request code to the RingtoneManager type. An unknown code sets nothing, but
            // the pending pair is still cleared afterwards.
            switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Holds the request code and playlist position of a sound-setting request that is waiting on a
     * permission; -1 in either means none. Both are set together and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    
    
    /**
     * When we come back from the settings screen we try again to set
     * the sound.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; canWriteSettings tells whether the user granted write
        // access on the settings screen. When write access is granted, the request goes on to the
        // storage permission step, but only if both pending values are still set. Otherwise the
        // request is dropped.
        switch  (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)&&
                    (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
            break;
        }
        // super is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * The playlist associated with this activity.
     */
    private Playlist playlist;
    
    
    /**
     * The item whose track info is being fetched.
     */
    AudioItem pendingItem;

        
    /**
     * The task fetching the track info.
     */
    TrackInfoTask pendingTask;


    /**
     * View references are filled lazily by findViewById. onStop clears trackTitleView and seekBar,
     * so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    
    /**
     * Assigned in onCreate and read without null checks by several handlers, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    
    /**
     * Reference to the refresh menu item
     */
    private MenuItem refreshItem;

    
    /**
     * Ids for the framework's managed dialogs. removeDialog discards the cached instance, so the
     * next showDialog with that id builds a new one.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_TRACK_LOADING_INFO_ID = 3;
    
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * Permission request codes. They also name the sound type, which requestStoragePermission and
     * onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    
    
    /**
     * progressPending records that refresh progress was asked for before the menu existed.
     * refreshNeeded decides whether the refresh menu item is kept. playlistExpandable says whether
     * the list comes through the playlist manager. All three are saved across recreation.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    

    /**
     * -1 means not yet fetched; onCreate fills it with the app's default color, which is also
     * passed when asking for the default share title.
     */
    int defaultColor = -1;
    /**
     * Last swatch color from the toolbar, applied as the music controls' background.
     */
    private int toolbarColor;

    
    /**
     * We always use the same toast but with a changing string.
     */
    private Toast toast = null;

    
    /**
     * Tint for the transport controls and time texts. applyThemeColors replaces this starting
     * value from the toolbar theme or swatch.
     */
    private int inactiveColor = -536870913;
    
    /**
     * Tint for the shuffle and repeat indicators, derived from inactiveColor by applyThemeColors.
     */
    private int activeColor = -536870913;

    
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    
    /**
     * Set when the framework asks for a retained instance during a configuration change, and reset
     * in onPause.
     */
    private boolean retainedInstance;

    
    /**
     * Whether we are connected to the audio service.
     */
    private boolean serviceBound = false;

    
    /**
     * The service that actually plays the audio.
     */
    private AudioService audioService;
    
    /**
     * Flag so we don't try to bind to the service more than once.
     */
    private boolean bindRequested = false;
    
    /**
     * Switches for the entries offered in the row context menu and the share action in the options
     * menu; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Visibility state of the blinking current-time view.
     */
    private boolean blinkVisible = false;

    
    /**
     * Last text put in the title view, kept even while the view is missing. Several checks compare
     * it with the no-track string, and it is saved in the instance state.
     */
    private String statusText;
    
    /**
     * The service doing the cache operations.
     */
    private AudioCacheService cacheService;
    
    private ServiceHandle cacheServiceHandle;
    
    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * The receiver fields are non-null exactly while registered. The null checks in onStart and
     * onStop keep registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private static boolean enabled = true;

    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;

    
    /**
     * Delivers in-process broadcasts only. It is set in onCreate, before onStart registers the
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    
    /**
     * Whether the first track should start once the playlist is ready.
     */
    private boolean autoPlayPending;
    
    
    /**
     * Track to play once the playlist is ready, or -1.
     */
    private int pendingAutoPlayTrack = -1;
    
    
    /**
     * The handler lets us post tasks to the main thread.
     */
    private final Handler handler = new Handler();
    

    /**
     * The view of the track info dialog.
     */
    private View trackInfoView;
    
    /**
     * Scroll position of the track info dialog.
     */
    int trackInfoScrollY;
    
    /**
     * Contents of the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    
    /**
     * URI of a live stream whose metadata fetch failed with code -1 or -3; isNewHtml skips
     * fetching that stream again. volatile makes a write from the metadata callback visible to
     * other threads. It is saved across recreation.
     */
    volatile String lastBadHtml;
    

    /**
     * Rotation of the display when the activity was created.
     */
    private int displayRotation = -1;
    
    
    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the cache service gives for it. An unbound service therefore makes every cached file
     * count as missing.
     */
    private boolean fileExistsFor(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }
    
    
    /**
     * Returns true if the url differs from the last bad html.
     * @param html
     * @return
     */
    private boolean isNewHtml(String html) {
        // A null URI is never new. Any other URI is new unless it equals the last stream that
        // failed, and the first request is new as long as nothing has failed yet.
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored. Any other position goes
     * to playTrack, which checks it against the adapter.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276313_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    
    @Override
    public String[] getParentClassNamesArray() {
    	// The parent class names come from a string array resource.
    	return getResources().getStringArray(
    			R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    /**
     * Dispatches on the clicked view's id. Each command is sent to the playback service as an
     * intent; the resulting state comes back through AudioServiceReceiver, not through a return
     * value.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        
        // The service gets this screen's playlist before the play intent, so pressing play
        // switches it to this list even when it was playing another. The error count is reset, and
        // playback starts at the list's current index, or at 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null, // no data url
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null, // no data url
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null, // no data url
                        Audio276313.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }

        else if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, // no data url
                        Audio276313.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            else {
                // Not playing, just point at the previous item
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        
        else if (id == R.id.next) {
            // The next button mirrors previous: the service advances when it holds this list,
            // otherwise the list advances locally with the MANUAL trigger, as a user-chosen step.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(
                    audioService.getNextAction(),
                    null, // no data url
                    Audio276313.this,
                    audioService.getClass());
            startService(serviceIntent);
            }
            else {
                // Not playing, just point at the next item
                if (playlist != null) {
                    playlist.advance(AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        
        else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        
        else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
    
    /**
     * Defines the context-menu of a list item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
            (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony; see hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    
    /**
     * Context-menu groups.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;

    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_PLAY_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAY_REPLAY = 18;
    
    private static final int CONTEXT_MENU_GROUP_PIN = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 means no position, and the item goes to
        // the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch  (item.getGroupId()) {
            // Only pendingItem is set here. Showing the loading dialog calls onPrepareDialog,
            // which reads pendingItem and starts the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_LOADING_INFO_ID);
                    }
                }
                break;
                
            // With write access, the request goes to the storage permission step. Without it, the
            // user is first sent to the system settings screen. Either way the menu item counts as
            // handled.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    else {
                        // onActivityResult() tries again when we come back.
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
                
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    else {
                        // onActivityResult() tries again when we come back.
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
                
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    else {
                        // onActivityResult() tries again when we come back.
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // The share text comes from buildNowPlayingText. A missing playlist or item
                    // shows a toast and leaves intent null, so the item falls through to the
                    // generic handled return.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String subject = buildNowPlayingText(shareItem);
                            // An empty subject is replaced by the listening_to text with the app's
                            // default title.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppMeta.getDefaultTitle(Audio276313.this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
                
            // Play and play-next both play the chosen row at once.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_NEXT:
                playTrack(itemId);
                
                getAnalyticsEventName(); // activity name
                getActivityTitleForAnalytics();
                return true;
                
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; otherwise the break falls through to the final return, which still
            // reports the item as handled.
            case CONTEXT_MENU_GROUP_PLAY_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean matchesCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                    
                    if (matchesCurrent) {
                        audioService.errorCount = 0;
                        // Auto-resume is turned off so that the paused or stopped track does not
                        // restart by itself.
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio276313.this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
                
            case CONTEXT_MENU_GROUP_PLAY_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean matchesCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                    
                    if (matchesCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio276313.this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
                
            // For the current track, playback seeks to 0 and its cached progress is reset. For any
            // other row, only the cached progress is reset, and only while the cache service is
            // bound. Either way the rows are redrawn.
            case CONTEXT_MENU_GROUP_PLAY_REPLAY:
                // Change back to the beginning of the track
                boolean updateRow = false;
                if ((audioService != null) && (playlist != null))
                {
                    boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         playlist.isCurrent(itemId);
                    
                    if (matchesCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(itemId),
                                    0);
                        }
                        updateRow = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(itemId),
                                0);
                        updateRow = true;
                    }
                    if (updateRow) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Pinning downloads a cacheable, non-live track and starts it when the download
            // finishes. The play request is packed into a PendingIntent that the cache service
            // fires later, so it carries everything the playback service needs to rebuild the
            // context: track index, playlist id, manager prefix and title.
            case CONTEXT_MENU_GROUP_PIN:
                // Download the track and play it when it is ready.
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if ((contextItem != null) &&
                            (contextItem.isCacheable()) && (!contextItem.source.isLive())) {
                        // PendingIntents with the same request code and an equal intent are reused
                        // even when their extras differ, so a fresh number keeps each download's
                        // play intent separate.
                        int actionTrackId = IdGenerator.next(); // provides uniqueness

                        Playlist thisPlaylist = playlist;
                        
                        String title = contextItem.title;
                        Intent serviceIntent = new Intent(
                                "com.evnotro.gurisongs.audio.action.PLAY",
                                null, // no data url
                                Audio276313.this,
                                AudioService.class);
                        serviceIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            serviceIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        serviceIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio276313_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.evnotro.gurisongs.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist if it
                        // is not running.
                        Intent playlistIntent =
                                Audio276313_PlaylistManager.createLoadIntent(this, "Audio276313_playlist.json");
                        serviceIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio276313.this, IdGenerator.next(),
                                        playlistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(Audio276313.this,
                                actionTrackId,
                                serviceIntent,
                                0);
                        if (playIntent != null) {
                            // While bound, the cache service is called directly. Otherwise an
                            // explicit download intent starts it, with the same play intent as the
                            // autoplay target.
                            if (cacheService != null) {
                                cacheService.download(contextItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadService = new Intent(
                                        "com.evnotro.gurisongs.AudioCache.action.DOWNLOAD",
                                        null, // no data uri
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadService.putExtra("com.evnotro.gurisongs.extra.FROM_URI", contextItem.uri);
                                downloadService.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadService);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(Audio276313.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
                
            // Queuing starts a download without autoplay. It uses the bound service when it can
            // and otherwise starts the cache service with an intent.
            case CONTEXT_MENU_GROUP_QUEUE:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if ((contextItem != null) &&
                            (contextItem.isCacheable()) && (!contextItem.source.isLive())) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(contextItem.uri);
                            return true;
                        }
                        Intent downloadService = new Intent(
                                "com.evnotro.gurisongs.AudioCache.action.DOWNLOAD",
                                null, // no data uri
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadService.putExtra("com.evnotro.gurisongs.extra.FROM_URI", contextItem.uri);
                        downloadService.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);
                        startService(downloadService);
                        return true;
                    }
                }
                break;
                
            // Cancelling needs the bound service; with no binding the item falls through to the
            // generic handled return.
            case CONTEXT_MENU_GROUP_CANCEL:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if (contextItem != null)
                    {
                        cacheService.cancelDownload(contextItem.uri);
                        return true;
                    }
                }
                break;
                
            // Deleting a cached file uses the bound service when it can and otherwise starts the
            // cache service with a delete intent.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if (contextItem != null)
                    {
                        if (cacheService != null) {
                            cacheService.deleteCached(contextItem.uri);
                            return true;
                        }
                        Intent deleteService = new Intent(
                                "com.evnotro.gurisongs.AudioCache.action.DELETE",
                                null, // no data uri
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteService.putExtra("com.evnotro.gurisongs.extra.FROM_URI", contextItem.uri);
                        startService(deleteService);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Every handled group that breaks ends here, so the menu item counts as consumed even
            // when its action did nothing.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    
    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * saved state is restored before deciding how to load the playlist, and the autoplay track is
     * read from the intent before the service connection can consume it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);        

        setToolbarTitle(R.string.Audio276313_activity_title);
        
        // The music controls layout is inflated into the stub. With NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubbedLayout = viewStub.inflate();
            if (stubbedLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons go into fields because updatePlayButtons swaps their
        // visibility; the other controls only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
        
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }
        
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // A fixed size lets the RecyclerView skip relayout of itself when only the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppMeta.getDefaultColor(Audio276313.this);
        }
        
        // True when the track info dialog was showing, or an info fetch was pending, when the
        // state was saved.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Each key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, so the title does not flash empty before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText"); 
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // When the manager is already busy, its broadcast delivers the playlist, so nothing is
        // started here.
        boolean alreadyLoadingOrExpanding = Audio276313_PlaylistManager.isLoadingOrExpanding(this);
        if (!alreadyLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276313_track_types,
                    R.array.Audio276313_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once when restoring the track info,
                // otherwise accept a playlist up to one day old.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, which sets the adapter; until then the list has no
                // adapter. The default age limit is 86400000 ms, which is 24 × 60 × 60 × 1000.
                loadPlaylist(maxAge);
            }
            else {
                // A list that cannot be expanded is built at once from the resource arrays, under
                // the same key that expandPlaylist uses, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio276313/playlist_760364_679314_276313"; // just an ID
                expander = expander.withResources(this,
                        R.array.Audio276313_track_files,
                        R.array.Audio276313_track_titles,
                        R.array.Audio276313_track_descriptions,
                        R.array.Audio276313_track_types);
                expander.syncMode = Playlist.SyncMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // If the playlist is loading then the receiver will
            // set up the adapter.
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; only a fresh start works out again
                // whether the list is expandable, and so whether a refresh item is needed.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276313_track_types,
                        R.array.Audio276313_track_files);
            }
            
            // A running expansion shows the refresh progress. If the menu does not exist yet, the
            // progress is deferred through progressPending.
            if (Audio276313_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContentView);
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 tells applyThemeColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady later applies the swatch.
        applyThemeColors(-1);
    }

    
    /**
     * The framework calls this once per id until removeDialog. The track info view is kept in a
     * field so onPrepareDialog can fill it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            // The contents are filled in by onPrepareDialog()
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is cleared when the dialog is closed by OK or by cancelling, so
                        // a later state save does not bring it back.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            
        case DIALOG_TRACK_LOADING_INFO_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and removes the dialog. With no fetch
            // running, cancelling only dismisses it, and the dialog stays cached.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        Audio276313.this.removeDialog(DIALOG_TRACK_LOADING_INFO_ID);
                    }
                }
            });
            dialog = progressDialog;
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }
    
    
    /**
     * The share and refresh items are kept or removed from the inflated menu. refreshItem is
     * stored so that showRefreshProgress can swap a progress view into it, and deferred progress
     * is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (progressPending) {
                showRefreshProgress();
            }

        }
        else {
            // Without a refresh item, progress requests stay pending in progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
        
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container used in onCreate.
        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContentView);
    }

    
    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        
        // Unbinding is done in onStop()
        audioService = null;
        
        super.onDestroy();
    }

    
    /**
     * handled decides whether super also sees the item. The shuffle cases leave it false, and the
     * repeat cases leave it false when there is no playlist, so super's answer then sets the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.goto_current_track:
            handled = true;
            // This entry reports no current track without looking at the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        // The list position and playback state are saved before expanding, so refreshAdapter can
        // scroll back to the same row afterwards.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            
            getAnalyticsEventName(); // activity name
            getActivityTitleForAnalytics();
            
            handled = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null, // no data url
                        Audio276313.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
            
        // When the service has a track, the share text is its title in the listening_to format,
        // with the URI appended for remote items. Otherwise it is built from this list's current
        // item, if any. The no-track string never counts as a title.
        case R.id.share:
            {
                String subject = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            // Append the URL
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject +=  trackItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem current = playlist.currentItem();
                            subject = buildNowPlayingText(current);
                        }
                    }
                }
                // An empty subject falls back to the app's default title.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppMeta.getDefaultTitle(Audio276313.this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
            }
            break;
            
        default:
            break;
        }
        
        // The result is false only when the item was not handled here and super also declines it.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        
        return true;
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The list position and playback state go into the activity preferences on every pause,
        // for refreshAdapter and the refresh action to use.
        savePlaybackState();

        retainedInstance = false;
    }

    
    /**
     * Fills in the track info dialog, or starts fetching the track info
     * for the loading dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            // A dialog that the framework re-shows after the flag was cleared, or before its view
            // was inflated, is left as it is.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                break;
            }
            
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String text; 
                // An empty or missing title shows the no-title text.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    text = trackInfoTitle;
                }
                else {
                    text = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(text);
            }
            
            // Each info field has a heading, a divider line and a text; all three are shown when
            // the value is non-empty and hidden together otherwise. The same pattern repeats for
            // album, year, stream statistics and description.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            
            break;
            
        case DIALOG_TRACK_LOADING_INFO_ID:
            // The item is captured in a final local because the callbacks run later, after
            // pendingItem may have been cleared or replaced.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, the stream's statistics are fetched only when its URI has not
                // failed before. A known failing stream goes straight to the info dialog with
                // empty metadata.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        // Ask the stream for its metadata
                        pendingItem = item;
                        RemoteInfoTask.ResultCallback metadataCallback = new RemoteInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ItemResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onError(String html, int code) {
                                // A stream whose page is no statistics list (-1, -3) is not asked again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                                pendingTask = null;
                                pendingItem = null;
                                // The error callback may run outside the main thread, so the toast
                                // and dialog removal are posted to the handler.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio276313.this, R.string.could_not_load_metadata, Toast.LENGTH_LONG).show();
                                            removeDialog(DIALOG_TRACK_LOADING_INFO_ID);
                                        }
                                    });
                                }
                            }
                        };
                        RemoteInfoTask metadataTask = new RemoteInfoTask(metadataCallback);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        break;
                    }
                    showTrackInfo(item, ItemResult.empty());
                    break;
                }

                pendingItem = item;
                // For non-live items, a successful read shows the info with empty metadata, so
                // fillTrackInfo uses only the item's own fields. A null result takes the failure
                // path.
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A track that could not be read comes as null info.
                        if (info == null) {
                            fail(null);
                        }
                        else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    }
                    public void fail(Throwable t) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio276313.this, R.string.could_not_load_metadata, Toast.LENGTH_LONG).show();
                                    removeDialog(DIALOG_TRACK_LOADING_INFO_ID);
                                }
                            });
                        }
                    }
                };
                // Asset paths are resolved under the playlist folder when it has one. For example,
                // folder "audio" and URI "a.mp3" open "audio/a.mp3", while an empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask localTask = new AssetInfoTask(callback);
                    pendingTask = localTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String from = folder != null && !"".equals(folder) ? (folder + "/" + filename) : filename;
                        localTask.execute(getAssets().openFd(from));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio276313.this, R.string.cannot_find_track, Toast.LENGTH_LONG).show();
                                    removeDialog(DIALOG_TRACK_LOADING_INFO_ID);
                                }
                            });
                        }
                    }
                }
                else {
                    // Other items are read by URI with the file metadata task.
                    FileMetadataTask remoteTask = new FileMetadataTask(callback);
                    pendingTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
            else {
                // No item was chosen, so a message is shown and the dialog removed.
                if (handler != null) {
                    // With no pending item, for example after the fetch was cleared, the spinner
                    // is removed on the next main-thread turn with a message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio276313.this, R.string.there_is_no_current_item, Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_TRACK_LOADING_INFO_ID);
                        }
                    });
                }
            }
            
            break;
        }
    }

    
    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId =
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                        
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    /**
     * Sets the pending sound once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if ((grantResults.length > 0) 
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) 
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM:
            if ((grantResults.length > 0) 
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared for every request code, including those handed to super.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    
    
    /**
     * For an expandable list, a status of EXPANDED expands again and a status of SAVED reloads
     * when the saved copy is more than a day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio276313_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)  {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it is older than one day
                loadPlaylist(86400000L);
            }
        }
        
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    /**
     * Saves the track info state, the flags and the title under the keys that onCreate reads back.
     * The pending item is written only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // field keeps its earlier value but is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the scroll position because we want to restore it.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    
    /**
     * Binds both services, registers the three receivers and refreshes the player. Binding is
     * asynchronous, so updatePlayerUi here shows the empty state until onServiceConnected fills in
     * the real one.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio276313.this);
        
        // bindRequested blocks a second bind call while the first connection is still pending;
        // onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent =
                new Intent(
                    "com.evnotro.gurisongs.audio.action.START",
                    null, // no data url
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Every broadcast action AudioServiceReceiver handles is in this filter.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.broadcast.STATE_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnotro.gurisongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnotro.gurisongs.Audio276313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Called again after registration so the controls match the service as far as it is
        // already known.
        updatePlayerUi();
    }
    
    
    /**
     * Undoes onStart. The playlist is saved only for an expandable list and only while the manager
     * is not saving or expanding. The sync task is cancelled before the cache service is unbound,
     * and the views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // Don't save if we're still saving
            if (!Audio276313_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // bindService was called in either case, so the connection is unbound even when it never
        // completed.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        // The refresh progress is hidden; the menu is rebuilt when the activity returns.
        hideRefreshProgress();
    }

    
    /**
     * A swatch color of -1 leaves the controls' background alone. lightVibrant then drives the
     * tint, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int lightVibrant) {
        if (swatchColor != -1) {
            // Set the toolbar color
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightVibrant);
    }

    
    @Override
    protected void onUserLeaveHint () {
    }
    
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    
    /**
     * Connection to the service that plays the audio.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder and syncs playlists. If the service has no list, or an
        // empty one, it gets ours; if it holds the same playlist, its copy replaces ours so both
        // share one object and one current index; a different list is left playing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            updatePlayerUi();
            
            // Start blinking if paused
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                
                // Auto-resume is turned off in both branches so that adopting or handing over a
                // list does not restart playback by itself.
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    // The service has no playlist: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(oldPlaylist)) {
                    // The service has our playlist: use its copy
                    playlist = oldPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                
                // A pending autoplay track wins over the plain autoplay flag; both are consumed
                // here.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    
    /**
     * Connection to the service doing the cache operations.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, the cache data file is selected and preloaded, then the sync task
            // reconciles each row's cache state with the files on disk.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio276313_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio276313.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The flag is cleared so the next onStart binds again.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };
    private boolean cacheBound;

    
    /**
     * Tints the player controls. With -1 the color comes from the
     * toolbar theme.
     */
    private void applyThemeColors(int swatchColor) {
        // With -1, inactiveColor becomes the toolbar theme's primary color, and keeps its old
        // value when the theme attribute is missing; any other value is used as it is. activeColor
        // is the theme's secondary color, falling back to inactiveColor.
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
                inactiveColor = swatchColor;
            }
        }
        else {
            inactiveColor = swatchColor;
        }
        
        activeColor = inactiveColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            activeColor = ThemeUtils.getSecondaryColor(
                                  ThemeUtils.getTheme(this, toolbarThemeResId), inactiveColor);
        }
        
        // These locals look up the views afresh and do not touch the button fields.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(inactiveColor);
        }
        
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(inactiveColor);
        }
        
        ImageView playPreviousButton = (ImageView) findViewById(R.id.prev);
        if (playPreviousButton != null) {
            playPreviousButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView playNextButton = (ImageView) findViewById(R.id.next);
        if (playNextButton != null) {
            playNextButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        // The shuffle and repeat indicators take activeColor; the transport buttons and time texts
        // take inactiveColor.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(inactiveColor);
        }
    }

    
    /**
     * Asks the SetRingtoneService to set the track as ringtone,
     * notification or alarm sound.
     */
    private void setAsRingtone(final int position, final int type) {
        // Checks in order: external storage mounted, playlist present, valid position, item not a
        // live stream, and telephony when a ringtone is wanted. Each failed check shows its own
        // toast. The ringtone service gets the item, the playlist folder and the type, and reports
        // back through SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(Audio276313.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                    
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    
    /**
     * Looks the view up on first use and silently skips the update while the view is missing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    
    private void setTotalTime(String text) {
        if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    
    /**
     * Returns the name of the sound type for messages.
     * @param type
     * @return
     */
    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException, which setAsRingtone's callers avoid by passing one of the
        // three.
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    
    
    /**
     * Shows the text in the track title and remembers it.
     * @param text
     */
    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup, so the text survives even when the view is
        // not there yet.
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    
    /**
     * Shows a permission explanation with the given listeners.
     */
    private void showPermissionDialog(String message,
                DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside-touch dismissal goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(Audio276313.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }
    
    
    /**
     * Before the request starts, a placeholder playlist with the key and the current modes, but
     * without the resource arrays, becomes the manager's current playlist. The resource ids and
     * the file name travel in the intent. The progress shown at the end is hidden by the EXPANDED
     * or ERROR_EXPANDING reply.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.evnotro.gurisongs.Audio276313.PlaylistManager.action.EXPAND",
                null, // uri
                getApplicationContext(),
                Audio276313_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio276313/playlist_760364_679314_276313"; // just an ID
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276313_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276313_track_files);
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276313_track_titles);
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276313_track_descriptions);
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276313_track_types);
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276313_playlist.json");
        
        // Save it after expanding is done
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(serviceIntent);
        
        showRefreshProgress();        
    }

    
    /**
     * Sets the playlist on the adapter, restores the list position and
     * starts a pending auto-play.
     */
    private void refreshAdapter() {
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // layout manager and scroll state.
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276313);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Next, auto-play if necessary.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isLoading()) ||
                        ((audioService.isPaused()) && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isLoading()) ||
                        ((audioService.isPaused()) && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * Hands the new version of our playlist to the service, keeping the
     * current track when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service holds the same playlist, the
        // service's current track index is carried over. An index that no longer names the
        // service's current item is looked up in the new list, first by item and then by URI, and
        // is set only when it is valid there. A service playing some other list is left unchanged.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareSync();
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays another playlist
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index != -1) {
                        // Confirm the index still points at the current track.
                        AudioItem indexItem = oldPlaylist.getItem(index);
                        if (!AudioItem.areSame(indexItem, audioService.getCurrentItem())) {
                            index = -1;
                        }
                    }
                    if (index == -1) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so its rows show play or pause
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
    
    
    /**
     * Asks the manager to read the saved playlist file, accepting it only when it is younger than
     * maxAgeMs; 0 forces a fresh read. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent serviceIntent = new Intent(
                "com.evnotro.gurisongs.Audio276313.PlaylistManager.action.LOAD",
                null, // uri
                this,
                Audio276313_PlaylistManager.class);
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276313_playlist.json");
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(serviceIntent);
    }
    
    
    /**
     * A shared preferences file under a fixed name, separate from the per-activity preferences
     * used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.evnotro.gurisongs.AudioActivity",
                MODE_PRIVATE);
    }
    
    
    /**
     * The repeat mode from the preferences.
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF. valueOf throws for an unknown stored name, and the
        // fallback to the playlist, then the service, then OFF is reached only when no preferences
        // object is returned.
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String repeatModeString =
                    preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    
    /**
     * The shuffle mode from the preferences.
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String shuffleModeString =
                    preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeString);
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    
    /**
     * Saves the list position and the playlist state.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible, and the playlist's
        // playback state and current index. commit writes synchronously, so the values are on disk
        // before onPause returns.
        if (layoutManager != null) {
            // Get the top item of the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor setter = settings.edit();
                if (setter != null) {
                    setter.putInt("listIndex", index);
                    if (playlist != null) {
                        setter.putString("playerState", playlist.playbackState.name());            
                        setter.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    setter.commit();
                }
            }
        }
    }


    /**
     * The playlist is put in the manager's static holder before the service starts, because the
     * manager reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.evnotro.gurisongs.Audio276313.PlaylistManager.action.SAVE",
                null, // uri
                this,
                Audio276313_PlaylistManager.class);
        serviceIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276313_playlist.json");
        Audio276313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    
    /**
     * status is what the caller believes. Pause shows only when that is true and the service holds
     * this playlist; otherwise play shows. Exactly one of the two buttons is visible.
     */
    private void updatePlayButtons(boolean status) {
        boolean actuallyPlaying = status && isCurrentPlaylistPlaying();
        
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Shows the repeat mode on the repeat indicator.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        // Picks the icon for the mode and tints the indicator. An unknown mode gets the plain icon
        // with activeColor and returns early.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorColor = activeColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = inactiveColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(
                    Audio276313.this, R.attr.colorPrimary));
                indicatorColor = inactiveColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Shows the shuffle mode on the shuffle indicator.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // SEQUENTIAL sets the icon and uses activeColor, SHUFFLE keeps the current icon and uses
        // inactiveColor, and any other mode gets the plain icon with activeColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorColor = activeColor;
                break;
            case SHUFFLE:
                indicatorColor = inactiveColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    
    /**
     * Sets the shuffle mode on our playlist and the service's, and
     * saves it.
     * @param shuffleMode
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // Choosing SHUFFLE reshuffles our list. The service's list is reshuffled only when it does
        // not already share order with ours, as when both are the same object, so one list is not
        // shuffled twice. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == ShuffleMode.SHUFFLE) &&
                    ((playlist == null) ||
                            (!oldPlaylist.sharesOrderWith(playlist)))) {
                oldPlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor setter = settings.edit();
            if (setter != null) {
                setter.putString("PLAYLIST_MODE", shuffleMode.name());
                setter.commit();
            }
        }
        
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    
    /**
     * Sets the repeat mode on the service and our playlist, and
     * saves it.
     * @param repeatMode
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // The repeat mode goes to the service, our playlist, the icon and the preferences, so
        // every later read of REPEAT_MODE agrees with the service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;            
        }
        
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor setter = settings.edit();
            if (setter != null) {
                setter.putString("REPEAT_MODE", repeatMode.name());
                setter.commit();
            }
        }
        
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    
    /**
     * Explains why we need to write settings and opens the settings
     * screen if the user agrees.
     */
    private void requestWriteSettingsPermission(final int request, final int position) {
        // The pending pair is stored before the dialog appears, because onActivityResult needs it
        // when the user comes back from the settings screen.
        pendingPermissionRequest = request;
        pendingPermissionTrack = position;
        
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen opens for this app's package; the result comes back
                        // with REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent( 
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.evnotro.gurisongs"));
                        // onActivityResult() continues the request.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dialog canceled
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }
    
    
    /**
     * Stops blinking and leaves the time visible. It needs currentTimeView to have been looked up;
     * before that, nothing is changed.
     */
    void showCurrentTime() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * The seek bar is looked up afresh on every call. When the service is missing or holds another
     * list, the controls show an empty, disabled state with the no-track title. Otherwise they
     * show the service's duration, position, title and play state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions from the service and
                    // from the POSITION_CHANGED broadcast map straight to progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // no-track text is up, so a message such as an error stays visible.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track))))
                             {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String currentTime = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service holds this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only seek for changes made by the user
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }
    
    
    /**
     * While the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * shows the progress.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            // Show it once the menu exists
            progressPending = true;
        }
    }


    /**
     * progressPending is cleared as well, so a later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }
    
    
    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }


    /**
     * A missing telephony manager counts as telephony, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone features.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    
    /**
     * Makes the track current and asks the service to play it.
     * @param index
     */
    private void playTrack(int index) {
        // The current index is set even when the item cannot be found. Play is sent only when the
        // adapter has the item and the service is connected, after the service gets our playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, // no data url
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            
            // The title view is dropped so the next update looks it up again.
            trackTitleView = null;
            // When the connection is gone, binding again lets onServiceConnected refresh the UI;
            // otherwise it is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }
    
    
    /**
     * One Toast object is reused and its text replaced, so a new message takes over the one on
     * screen instead of queuing behind it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio276313.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void fillTrackInfo(AudioItem item, ItemResult metadata) {
        // Real metadata adds the stream description below the title, separated by a blank line,
        // and builds the statistics text from online status, current and unique listeners, peak
        // and maximum listeners and bitrate. Any other metadata leaves the statistics empty.
        // Artist, album and year are always cleared, and the description comes from the item.
        String shoutcast;
        // Metadata is compared with ItemResult.empty() by reference.
        if ((metadata != null) && (metadata != ItemResult.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getDescription();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    
    /**
     * Replaces the loading dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final ItemResult metadata) {

        // The pending fields are cleared at once, so a save that happens meanwhile does not
        // restart the fetch. The dialog swap is posted because this can be called from a
        // background callback.
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio276313.this.removeDialog(DIALOG_TRACK_LOADING_INFO_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The scroll position is reset to the top and the flag is set before showing,
                    // so that onPrepareDialog fills the new dialog.
                    Audio276313.this.showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    
    /**
     * Brings the cache state of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The background pass reads the activity's
         * playlist and services directly.
         */
        Audio276313 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Walks every playlist row tracked by the cache and corrects its cache status against the
         * files on disk and the player state. It stops early when cancelled, and returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anythingChanged = false;
            
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean queueEnabled = NetworkUtils.isQueueEnabled();
                
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item stands in, so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;                            
                            boolean isItemCurrent = item.isSameTrack(currentItem);
                            
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                
                                // A pinned row whose file is missing, or whose caching is off, is
                                // marked not downloaded.
                                if ((cacheItem.pinned)) {
                                    boolean shouldBeDownloaded = cacheEnabled && activity.fileExistsFor(cacheItem.fileName);
                                    if (!shouldBeDownloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        anythingChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean shouldBeDownloaded = cacheEnabled && activity.fileExistsFor(cacheItem.fileName);
                                    if (shouldBeDownloaded) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    anythingChanged = true;
                                }
                                
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With queueing on, queued rows that are cacheable and not live
                                // are enqueued again.
                                if (queueEnabled &&
                                    (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && (!item.source.isLive())) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!isCurrentPlaylist || !isItemCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone otherwise.
                            if (isCurrentPlaylist && isItemCurrent) {
                                // Update currently-playing state based on the service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        anythingChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        anythingChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks for pinned and downloaded rows run;
                    // no play state is set.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean shouldBePlayable = cacheEnabled && activity.fileExistsFor(cacheItem.fileName);
                                    if (!shouldBePlayable) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        anythingChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isPlayable = cacheEnabled && activity.fileExistsFor(cacheItem.fileName);
                                    if (isPlayable) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(anythingChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The rows are redrawn only when something changed and the
            // task was not cancelled.
            Boolean anythingChanged = (Boolean) result;
            
            if (!isCancelled()) {
                if (anythingChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
