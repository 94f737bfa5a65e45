package com.evnotro.gurisongs;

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

public class Audio276227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Keys in the shared audio preferences file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds a Playlist.ShuffleMode name, written by setShuffleMode and read back with valueOf in
     * getShufflePref.
     */
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    /**
     * Name of the shared preferences file for repeat and shuffle. Scroll position and playback
     * state go to the activity's own getPreferences file instead, through savePlaybackState and
     * refreshPlaylistList.
     */
    private static final String SHARED_PREF_FILENAME = "com.evnotro.gurisongs.AudioActivity";
    private static boolean retainState = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentNavigation parentLookup = new AndromoActivity.ParentNavigation();
    private boolean shareActionEnabled = true;
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate fills it from AppMeta.getDefaultColor, and
     * requestPlaylistShare passes it to AppMeta.getDefaultTitle when it needs a default share
     * text.
     */
    int fallbackColor = -1;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. It and
     * pendingTrackIndex are set and cleared together, so code that resumes a request checks both
     * for -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending ringtone request applies to; read again in onActivityResult
     * and onRequestPermissionsResult once the user answers.
     */
    private int pendingTrackIndex = -1;
    /**
     * Mirrors the text last put on the title label, even when the label is missing, so it survives
     * in saved state and can be compared with the no_track string.
     */
    private String statusText = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private SeekBar seekBar = null;
    private TextView trackTitleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps its refresh item; onCreate turns it on for expandable
     * playlists and it is saved in instance state.
     */
    private boolean needRefresh = false;
    /**
     * Set when a spin was asked for before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is available.
     */
    private boolean refreshSpinning = false;
    private Toast toast = null;
    /**
     * Icon and label tint for enabled controls; applyColorTheme replaces this start value from the
     * theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state; starts equal to activeColor and
     * is then derived from the toolbar theme's secondary color.
     */
    private int inactiveColor = -536870913;
    private AudioService audioService = null;
    /**
     * True only after playerConnection reports a connection; used with bindRequested so onStart
     * does not bind twice and onStop unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private AudioCacheService cacheService = null;
    private ServiceHandle cacheHolder = null;
    /**
     * Set from bindService's return in onStart and again on connection; onStop unbinds only when
     * it is true.
     */
    private boolean cacheBound = false;
    private LocalBroadcastManager broadcastManager = null;
    private Playlist playlist = null;
    /**
     * True when the playlist comes through the playlist manager service (load, expand, save)
     * rather than being built directly from resource arrays.
     */
    private boolean playlistExpandable = false;
    /**
     * Marks a bindService call made before the connection arrives, so onStart skips binding again
     * and onStop still unbinds it.
     */
    private boolean bindRequested = false;
    /**
     * The four flags below gate both which context menu rows are added and whether their selection
     * does anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView = null;
    private boolean configRetained = false;
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Audio276227.this.currentTimeView != null) {
                if (Audio276227.this.blinkVisible) {
                    Audio276227.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio276227.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio276227.this.blinkVisible = !Audio276227.this.blinkVisible;
            }
        }
    });
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick, so the
     * label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity; info
     * tasks use it to get their results onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position onto the seek bar and the current time label, then schedules
     * itself again in 1000 ms through the seek bar only while the service is playing, so the loop
     * ends by itself on pause or stop and updateSeekBarUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Audio276227.this.audioService != null) {
                if (Audio276227.this.seekBar != null) {
                    int position = Audio276227.this.audioService.getPosition();
                    // -1 means the service has no position yet, so the label shows 0:00 instead of
                    // a formatted time.
                    if (position != -1) {
                        Audio276227.this.seekBar.setProgress(position);
                        Audio276227.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio276227.this.seekBar.setProgress(position);
                        Audio276227.this.setCurrentTimeText("0:00");
                    }
                    if (Audio276227.this.audioService.isPlaying()) {
                        Audio276227.this.seekBar.postDelayed(Audio276227.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Playlist index passed as the "AutoPlayTrack" intent extra; -1 means none. It is played once
     * a playlist and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once both the playlist and the service are ready; cleared after
     * that attempt.
     */
    private boolean autoPlayPending = false;
    /**
     * The refresh action in the options menu, or null while the menu is not built or the refresh
     * item was removed.
     */
    private MenuItem refreshItem = null;
    private CacheSyncTask cacheTask = null;
    private View trackInfoView = null;
    /**
     * True while the track info dialog (id 2) is meant to be open; saved in instance state, and
     * onCreate loads the playlist with zero max age when it was set.
     */
    boolean showingTrackInfo = false;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after the view is laid out.
     */
    int trackInfoScrollY = 0;
    /**
     * Title, album, artist, year, station text and description shown by the track info dialog;
     * filled by fillTrackInfo or the metadata callbacks and saved across recreation.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) is up; saved as a
     * Parcelable, so after recreation onCreate knows a fetch was in progress.
     */
    AudioItem gettingTrackInfo = null;
    /**
     * The running info fetch task; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask = null;
    /**
     * Restored from the "LastBad7Html" key; a live item whose uri equals it skips the remote fetch
     * and gets an empty station result.
     */
    volatile String lastBadHtml = null;
    /**
     * On connection it picks the cache data file, preloads this screen's cache data, and starts a
     * CacheSyncTask that reconciles cache statuses with the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object, so its methods are called
            // directly instead of through intents.
            Audio276227.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio276227.this.cacheBound = true;
            Audio276227.this.cacheService.selectFile("audio_cache.dat");
            Audio276227.this.cacheService.preload("Audio276227_cache.dat");
            // The task reads the activity through its activity field, which must be assigned
            // before execute because doInBackground uses it at once.
            Audio276227.this.cacheTask = new CacheSyncTask();
            Audio276227.this.cacheTask.activity = Audio276227.this;
            Audio276227.this.cacheTask.execute();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and the holder are cleared; cacheService keeps its reference.
            Audio276227.this.cacheBound = false;
            Audio276227.this.cacheHolder = null;
        }
    };

    /**
     * Builds the share text for one item through the listening_to string. With title "Song",
     * artist "A", no album and year "2001", the text becomes "Song (A, 2001)"; a remote item gets
     * " " plus its uri appended. With an empty title the uri alone is used, and a null item gives
     * listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and each present value after the first is joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // Remote items add their uri so the recipient can open the stream; local items
                // share only the text.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 the write-settings right is a normal install-time permission, so only API 23
     * and later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Sets activeColor and inactiveColor and tints the player controls with them. A color of -1
     * means none was given, so the primary color of the toolbar theme is used; if that attribute
     * is missing too, activeColor keeps its previous value. Play, pause, previous, next and the
     * three labels get activeColor; the shuffle and repeat indicators get inactiveColor until
     * their mode icons are updated.
     */
    private void applyColorTheme(int color) {
        if (color != -1) {
            this.activeColor = color;
        } else {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
            }
        }
        this.inactiveColor = this.activeColor;
        // The inactive tint is derived from the same toolbar theme, using activeColor as the
        // fallback for the secondary color.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeId), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is missing. The playlist and
     * service fallbacks are reached only when the preferences object is null. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatModePref for shuffle: a missing key gives SEQUENTIAL, and the
     * playlist or service value is used only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShufflePref() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its label: TYPE_ALARM to alarm_sound, TYPE_RINGTONE to
     * ringtone, TYPE_NOTIFICATION to notification_sound; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAudioLabel(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state name and current index, in the activity's private preferences. Does nothing
     * before onCreate has created the layout manager. refreshPlaylistList scrolls back to
     * "listIndex".
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or the refresh request starts.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows message when it is non-empty. Switching to SHUFFLE
     * reshuffles the activity playlist; SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled again only when there is no activity playlist or
            // sharesOrderWith reports that the two do not share an order, so a shared order is not
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString(PREF_SHUFFLE, shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service's setRepeatMode and directly on the activity
     * playlist, then updates the indicator, persists the name and shows message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks up the title label lazily and caches it; statusText is updated even when no label is
     * found, so the text still reaches saved instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the current-time label; onStop does not clear this cache, unlike the
     * title and seek bar caches.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so a new message replaces the one on screen.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissing by back key or touch outside, which neither button
     * reports.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the pending request, then asks the user to allow system settings writes. OK opens
     * the system write-settings screen for this package with request code 50, answered in
     * onActivityResult; Cancel, another button or dismissing the dialog clears both pending
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio276227.this.permissionRequestCode = -1;
                        Audio276227.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evnotro.gurisongs"));
                        Audio276227.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio276227.this.permissionRequestCode = -1;
                        Audio276227.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override // android.content.DialogInterface.OnCancelListener
            public final void onCancel(DialogInterface dialogInterface) {
                Audio276227.this.permissionRequestCode = -1;
                Audio276227.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Callback for the live-stream info fetch, which may run off the UI thread, so the UI work is
     * posted to handler. It closes the progress dialog (id 3), fills the info fields, resets the
     * scroll and opens the info dialog (id 2). The task fields are cleared first so onDestroy and
     * the cancel listener see no running fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final ItemResult shoutcastInfo) {
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    Audio276227.this.removeDialog(3);
                    Audio276227.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio276227.this.trackInfoScrollY = 0;
                    Audio276227.this.showingTrackInfo = true;
                    Audio276227.this.showDialog(2);
                    Audio276227.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields for a live item. With a non-empty station result the title
     * becomes the item title, two line separators and the station description, and the station
     * text lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. ItemResult.empty() is compared by identity and treated like null. Artist, album and
     * year are blanked so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ItemResult shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ItemResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getDescription().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getDescription() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Starts SetRingtoneService for the track at trackIndex with the type (1 ringtone, 2 notification,
     * 4 alarm). Checks run in order: external storage mounted, a playlist, a valid index, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own long toast.
     */
    private void startSetAudioService(int trackIndex, int type) {
        AudioItem audioItem;
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage is present
        // and writable.
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAudioLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The service gets the item, the playlist folder and the ringtone type; it
                        // reports back through RINGTONE_SET or ERROR local broadcasts, which
                        // onStart registers SetRingtoneReceiver for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAudioLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Second step after WRITE_SETTINGS: WRITE_EXTERNAL_STORAGE is needed. requestCode is 1
     * to 3 and doubles as the runtime permission request code, so onRequestPermissionsResult can
     * map it back. The pending values stay set while a request is out and are cleared once the
     * service has been started.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, the request waits for the user's OK; OK
            // then requests the permission with permissionRequestCode, which still holds
            // requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio276227.this.permissionRequestCode = -1;
                                Audio276227.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276227.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio276227.this.permissionRequestCode);
                                return;
                            default:
                                Audio276227.this.permissionRequestCode = -1;
                                Audio276227.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio276227.this.permissionRequestCode = -1;
                        Audio276227.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested at once; the answer arrives in
            // onRequestPermissionsResult with requestCode, which clears the pending values there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: the code maps straight to a RingtoneManager type and the
        // pending values are cleared right after.
        switch (requestCode) {
            case 1:
                startSetAudioService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetAudioService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetAudioService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sets the repeat indicator's icon and tint for the mode: OFF uses the plain repeat icon with
     * inactiveColor, ONE_TRACK the repeat-one icon with activeColor, ALL_TRACKS the plain icon
     * with activeColor. Nothing happens when the indicator view is absent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set after the switch replaces this one, so ALL_TRACKS ends
                    // up tinted with activeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and applies inactiveColor; SHUFFLE keeps the current
     * drawable and changes only the tint to activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With no TelephonyManager the device is treated as having a radio, so
     * the ringtone option stays available.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, every non-null
     * uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True when the service is bound and its playlist is the same playlist as the one shown here.
     * AudioServiceReceiver ignores broadcasts unless this holds, and previous and next go to the
     * service only when it does.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Plays the track at index. The activity's playlist index is moved first, even when nothing plays because
     * the adapter has no item at index or no service is set. Before the play intent, the service
     * receives this playlist, a cleared error count and no auto-resume.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter is used to check that the index has an item; an out-of-range index leaves
        // the service alone but still moves the playlist's current index.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            // The service chooses its own play action and class, so the intent reaches whichever
            // service implementation is bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached label makes setTrackTitle and updateSeekBarUi look it up again.
            this.trackTitleView = null;
            // Not bound yet: the same intent is used to bind, and onServiceConnected refreshes the
            // UI later, so updateSeekBarUi is skipped here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarUi();
        }
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row, and starts any pending
     * auto-play. The first call creates a PlaylistAdapter with this activity as click and context
     * menu listener; later calls swap the playlist into the existing adapter. Without a bound
     * service the auto-play state is kept for playerConnection to use.
     */
    private void refreshPlaylistList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio276227));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play runs only when the service is still loading or is paused on another
                // playlist, so it does not interrupt a track already playing; autoPlayTrack is
                // reset whether or not it played.
                if (this.audioService.isLoading() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Rebuilds the player controls from the service. When the service's playlist is this one it
     * enables the seek bar, sets max to the duration, shows position and total time, starts the
     * progress loop if playing and installs a seek listener. Otherwise it disables and zeroes the
     * bar, shows 0:00, sets the no_track title, stops blinking and redraws the list. The seek bar
     * is looked up again on each call.
     */
    private void updateSeekBarUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is taken only when no title has been shown yet or the
                    // label still says no_track, so a title set from a broadcast is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override // android.widget.SeekBar.OnSeekBarChangeListener
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback with
                        // fromUser false and is ignored. The seek is skipped when the service has
                        // moved to another playlist, though the label still shows the dragged
                        // time.
                        if (fromUser && Audio276227.this.audioService != null) {
                            if (Audio276227.this.isPlayingThisPlaylist()) {
                                Audio276227.this.audioService.seekTo(progress);
                            }
                            Audio276227.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override // android.widget.SeekBar.OnSeekBarChangeListener
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override // android.widget.SeekBar.OnSeekBarChangeListener
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControlButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updateControlButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkAndShow();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is the maximum age in
     * milliseconds: 86,400,000 is 24 × 60 × 60 × 1000, one day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276227.PlaylistManager.action.LOAD", null, this, Audio276227_PlaylistManager.class);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276227_playlist.json");
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist rather than the
     * intent, so it must be set before startService.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276227.PlaylistManager.action.SAVE", null, this, Audio276227_PlaylistManager.class);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276227_playlist.json");
        Audio276227_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * as Audio276227_playlist.json. A fresh playlist carrying the stored shuffle and repeat modes
     * is passed through setCurrentPlaylist, the result arrives as a PLAYLIST_EXPANDED broadcast,
     * and the refresh spinner runs until then.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276227_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio276227/playlist_760364_679314_276227";
        builder.syncMode = Playlist.SyncMode.AUTOMATIC;
        builder.shuffleMode = getShufflePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();
        Audio276227_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276227_track_files);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276227_track_titles);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276227_track_descriptions);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276227_track_types);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276227_playlist.json");
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Turns the refresh item into a progress view; if the menu is not built yet, refreshSpinning
     * records the wish so onCreateOptionsMenu can apply it.
     */
    private void startRefreshSpin() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Also clears refreshSpinning, so a later onCreateOptionsMenu does not start the spinner
     * again.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Stops the blink timer and leaves the time label visible; nothing happens until the label has
     * been looked up once.
     */
    void stopBlinkAndShow() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the current time label at 0:00, looking the bar up if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a cache service or a file name; otherwise checks that the cache path the
     * service gives for fileName exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * holds a different, unrelated playlist the method returns and the service keeps it. When it
     * holds the same playlist, the current index is carried over, or found again by item and then
     * by uri, and the service's playback state is copied. Finally the service receives the loaded
     * playlist with its error count reset.
     */
    private void adoptLoadedPlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // actually playing; otherwise the playing item is searched for in the loaded
                    // list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the loaded list leaves the loaded playlist's
                    // own current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Pause is shown only when playing and the service's playlist is this one; otherwise play is
     * shown.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends ACTION_SEND with plain text. Null or empty text is replaced by listening_to built with
     * AppMeta.getDefaultTitle.
     */
    private void requestPlaylistShare(String text) {
        String shareText;
        if (text != null && text.length() != 0) {
            shareText = text;
        } else {
            shareText = getString(R.string.listening_to, AppMeta.getDefaultTitle(this, this.fallbackColor));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
    }

    /**
     * On connection it refreshes the controls, starts blinking if paused on this playlist, and
     * reconciles playlists: an empty service gets this activity's playlist, while a service
     * already on the same playlist gives its instance to the activity and adapter, so both share
     * one object. A pending auto-play then runs, and the indicators are set from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio276227.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio276227.this.serviceBound = true;
            Audio276227.this.updateSeekBarUi();
            if (Audio276227.this.audioService != null && Audio276227.this.isPlayingThisPlaylist()
                    && Audio276227.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio276227.this.startBlink();
            }
            if (Audio276227.this.playlist != null && Audio276227.this.audioService != null) {
                Playlist servicePlaylist = Audio276227.this.audioService.getPlaylist();
                // A service playlist with no tracks counts as none, so the activity's playlist
                // replaces it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio276227.this.audioService.setPlaylist(Audio276227.this.playlist);
                    Audio276227.this.audioService.errorCount = 0;
                    Audio276227.this.audioService.setAutoResume(false);
                } else if (Audio276227.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio276227.this.playlist = servicePlaylist;
                    Audio276227.this.audioService.errorCount = 0;
                    Audio276227.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio276227.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Audio276227.this.autoPlayTrack >= 0) {
                    Audio276227.this.playTrackAt(Audio276227.this.autoPlayTrack);
                    Audio276227.this.autoPlayTrack = -1;
                    Audio276227.this.autoPlayPending = false;
                } else if (Audio276227.this.autoPlayPending) {
                    Audio276227.this.playTrackAt(0);
                    Audio276227.this.autoPlayPending = false;
                }
            }
            Audio276227.this.updateShuffleIcon(Audio276227.this.getShufflePref());
            Audio276227.this.updateRepeatIcon(Audio276227.this.getRepeatModePref());
        }

        // Only serviceBound is cleared; audioService keeps pointing at the old object until
        // onDestroy.
        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio276227.this.serviceBound = false;
        }
    };

    /**
     * Row tap: negative positions are ignored, others start playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes. The track info entry appears only when the
     * row has an item, and the ringtone entry also needs a phone radio. An invalid position adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276227_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used when opening the write-settings screen. On return the right is
     * checked again; if granted and a request is still pending, the storage permission step
     * follows, otherwise the pending values are cleared.
     */
    @Override // android.support.v4.app.FragmentActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setAudioWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands the playlist to the service and starts its current
     * index (0 without a playlist) with player type 0. Previous and next go to the service when it
     * plays this playlist; otherwise they only move the local playlist's cursor and redraw the
     * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Falls through to moving the local cursor when the service plays another playlist
                // or none, so the next play starts from the new index.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatModePref = getRepeatModePref();
                switch (repeatModePref) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position (-1 goes to the base class)
     * and the group id the action. Group 6 opens the progress dialog whose onPrepareDialog starts
     * the info fetch. Groups 1 to 3 run the write-settings and storage permission steps before
     * setting a sound, and 4 shares the row. Groups 11 to 19 drive caching and playback of the
     * row.
     */
    @Override // android.support.v4.app.FragmentActivity, android.app.Activity, android.view.Window.Callback
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    item.source.isLive();
                    this.gettingTrackInfo = item;
                    showDialog(3);
                }
            }
        } else {
            switch (groupId) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // The write-settings step comes first; the storage permission step follows
                        // either now or after the settings screen returns.
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                requestPlaylistShare(buildNowPlayingText(shareItem));
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                default:
                    switch (groupId) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(position);
                                // Download-and-play applies only to cacheable, non-live items;
                                // other rows just return true.
                                if (item != null && item.isCacheable() && !item.source.isLive()) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, because PendingIntents that differ only in
                                    // extras would otherwise be matched and overwritten.
                                    int requestCode = IdGenerator.next();
                                    String title = item.title;
                                    Intent playIntent = new Intent("com.evnotro.gurisongs.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                                    if (this.playlist != null) {
                                        playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", this.playlist.id);
                                    }
                                    playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio276227_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.evnotro.gurisongs.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio276227_PlaylistManager.createLoadIntent(this, "Audio276227_playlist.json");
                                    // The load intent travels with the play intent, so the player
                                    // can reload this playlist file when the download finishes.
                                    playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playPendingIntent != null) {
                                        // With the cache service bound the download is started
                                        // directly; otherwise an explicit DOWNLOAD intent starts
                                        // the service with the autoplay PendingIntent.
                                        if (this.cacheService != null) {
                                            this.cacheService.download(item.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                        }
                                        // Leaves the inner switch to the analytics calls and
                                        // returns true; groups 14 and 15 also end there.
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        case 12:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(position);
                                if (item != null && item.isCacheable() && !item.source.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(item.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            return true;
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem item = this.playlist.getItem(position);
                                if (item != null) {
                                    this.cacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrackAt(position);
                            break;
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                // Pause and stop act only when the service plays this playlist and
                                // the row is its current track.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setAutoResume(false);
                                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setAutoResume(false);
                                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                // Restart: for the current track the service seeks to 0 and the
                                // cached progress is reset; for another row only the cached
                                // progress is reset, which needs the cache service. The list is
                                // redrawn only when something changed.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                    }
                                    changed = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(position);
                                if (item != null) {
                                    // Deletes the cached copy directly when the cache service is
                                    // bound, or through a DELETE intent otherwise.
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCached(item.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons and list, and restores
     * the info dialog, title and menu state from the bundle. It then picks the playlist source. If
     * the manager is idle, an expandable playlist is loaded through the manager while a fixed one
     * is built directly from the resource arrays; if the manager is busy, its broadcast will
     * deliver the playlist. Last it loads the ad, records the display rotation and applies the
     * theme colors.
     */
    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        boolean fetchRunning;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio276227_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; when that is null the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, so content changes
        // do not trigger a re-measure of the view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackColor == -1) {
            this.fallbackColor = AppMeta.getDefaultColor(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // fetchRunning records that a track info fetch was running when the state was saved.
            if (this.gettingTrackInfo != null) {
                fetchRunning = true;
            } else {
                fetchRunning = false;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            // The state read above lets a recreated activity keep the refresh action, its spinner
            // and its expandable flag without asking the manager again.
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            fetchRunning = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio276227_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276227_track_types, R.array.Audio276227_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A one-day maximum age normally, 0 when the info dialog was open or a fetch was
                // running at save time.
                requestPlaylistLoad((this.showingTrackInfo || fetchRunning) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio276227/playlist_760364_679314_276227";
                // withResources returns the expander used for the settings below; the original
                // builder is not used after this call.
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio276227_track_files, R.array.Audio276227_track_titles, R.array.Audio276227_track_descriptions, R.array.Audio276227_track_types);
                expander.syncMode = Playlist.SyncMode.AUTOMATIC;
                expander.shuffleMode = getShufflePref();
                expander.repeatMode = getRepeatModePref();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistList();
            }
        } else {
            // A recreated activity already restored these flags from the bundle, so they are
            // computed only on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276227_track_types, R.array.Audio276227_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio276227_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog, id 3 the indeterminate progress
     * shown while info is fetched. The inflated info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Closing the info dialog either way clears
     * showingTrackInfo.
     */
    @Override // android.app.Activity
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio276227.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio276227.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates it again and onPrepareDialog starts a
                        // new fetch.
                        if (Audio276227.this.infoTask != null) {
                            Audio276227.this.infoTask.cancel(true);
                            Audio276227.this.infoTask = null;
                            Audio276227.this.gettingTrackInfo = null;
                            Audio276227.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps the share action always visible when sharing is enabled,
     * and keeps the refresh item only when needRefresh is set, replaying a spinner requested
     * before the menu existed. The base class overload receives the inflater and false.
     */
    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity goes
     * away.
     */
    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices. Refresh saves the scroll and playback state first, then asks
     * the manager to expand the playlist again. Repeat items act only with a playlist; shuffle
     * items change the mode but are also passed to the base class. Stop sends the service's stop
     * action.
     */
    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's current track, skipping the no_track
                // placeholder and adding the uri for remote items; without a track, the playlist's
                // current item is used. Empty text becomes null, so requestPlaylistShare builds
                // its default text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.currentItem());
                }
                requestPlaylistShare(shareText.length() == 0 ? null : shareText);
                handled = true;
                break;
            // Shuffle items leave handled false, so super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Called before each showing of a managed dialog. For id 2 it fills the info view, showing
     * each section's heading, divider and text only when its field is non-empty. For id 3 it
     * starts the fetch that ends in the info dialog: a station query for live items, an asset
     * metadata task for assets, or a file metadata task otherwise.
     */
    @Override // android.app.Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the dialog is laid out, because
                            // scrollTo before layout would have no content height to scroll in.
                            scrollView.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public final void run() {
                                    scrollView.scrollTo(0, Audio276227.this.trackInfoScrollY);
                                }
                            });
                        }
                        // With a non-empty description this path returns early, so the description
                        // section is the last one filled.
                        return;
                    }
                    return;
                }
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
        } else if (id == 3) {
            // The item chosen in onContextItemSelected; null means there is nothing to describe,
            // and an error toast is posted below.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // Live items whose uri equals lastBadHtml skip the network query and get an
                    // empty station result, which shows only the title and description.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new RemoteInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ItemResult shoutcastInfo) {
                                Audio276227.this.showTrackInfo(audioItem, shoutcastInfo);
                            }
                        });
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ItemResult.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                // Runs when the metadata task finishes, possibly off the UI thread, so the dialog
                // swap is posted to handler. A null result falls back to the item's own title with
                // blank artist, album and year.
                InfoCallback metadataListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo musicMetadata) {
                        Audio276227.this.infoTask = null;
                        Audio276227.this.gettingTrackInfo = null;
                        if (Audio276227.this.handler != null) {
                            Audio276227.this.handler.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public final void run() {
                                    Audio276227.this.removeDialog(3);
                                    if (musicMetadata != null) {
                                        Audio276227.this.trackInfoTitle = musicMetadata.title;
                                        Audio276227.this.trackInfoAlbum = musicMetadata.album;
                                        Audio276227.this.trackInfoArtist = musicMetadata.artist;
                                        Audio276227.this.trackInfoYear = musicMetadata.year;
                                    } else {
                                        Audio276227.this.trackInfoTitle = audioItem.title;
                                        Audio276227.this.trackInfoAlbum = "";
                                        Audio276227.this.trackInfoArtist = "";
                                        Audio276227.this.trackInfoYear = "";
                                    }
                                    Audio276227.this.trackInfoShoutcast = "";
                                    Audio276227.this.trackInfoDescription = audioItem.description;
                                    Audio276227.this.trackInfoScrollY = 0;
                                    Audio276227.this.showingTrackInfo = true;
                                    Audio276227.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // Assets in a playlist folder are opened as folder/uri; with no folder or
                        // an empty one the uri is the asset path.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own title and description.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public final void run() {
                                    Audio276227.this.removeDialog(3);
                                    Audio276227.this.trackInfoTitle = audioItem.title;
                                    Audio276227.this.trackInfoAlbum = "";
                                    Audio276227.this.trackInfoArtist = "";
                                    Audio276227.this.trackInfoYear = "";
                                    Audio276227.this.trackInfoShoutcast = "";
                                    Audio276227.this.trackInfoDescription = audioItem.description;
                                    Audio276227.this.trackInfoScrollY = 0;
                                    Audio276227.this.showingTrackInfo = true;
                                    Audio276227.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything that is neither live nor an asset is read by FileMetadataTask from
                // its uri.
                FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataListener);
                this.infoTask = fileMetadataTask;
                fileMetadataTask.execute(audioItem.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        Audio276227.this.removeDialog(3);
                        Toast.makeText(Audio276227.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes before the menu is
     * shown; repeat defaults to the off item.
     */
    @Override // android.app.Activity
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatModePref()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones setAudioWithPermission used; a grant starts the service for the
     * stored track, a denial only clears the pending request. Other codes go to the base class.
     * The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAudioService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAudioService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAudioService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the screen repeats the manager's last finished
     * step: EXPANDED expands again and SAVED loads with a one-day maximum age. Other statuses
     * leave the playlist as it is.
     */
    @Override // android.app.Activity
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio276227_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override // android.app.Activity
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance was handed over; onPause clears the flag.
     */
    @Override // android.support.v4.app.FragmentActivity
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and title state for recreation. The dialog's scroll offset is read
     * from the live view at save time, and only while the dialog is showing; the in-flight item is
     * saved only when a fetch is running.
     */
    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with its START action and player type 0 unless a bind is done or in
     * flight, binds the cache service, and registers three receivers on LocalBroadcastManager, so
     * only broadcasts sent inside this app arrive. Each receiver is registered only while its
     * field is null, and onStop nulls them again. The controls are then refreshed from whatever
     * the service holds.
     */
    @Override // android.app.Activity
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.evnotro.gurisongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.gurisongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnotro.gurisongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnotro.gurisongs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBarUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the three receivers and drops the cached
     * title label and seek bar. The refresh spinner is stopped and its pending flag cleared.
     */
    @Override // android.app.Activity
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio276227_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindRequested covers a bind still waiting for its connection, which must also be undone
        // with unbindService.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    /**
     * -1 means no toolbar color was found, so the controls keep their background; the text color,
     * or -1, is passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override // android.app.Activity
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnotro.gurisongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the
     * manager's current playlist, reapply the stored shuffle and repeat modes, adopt it into the
     * service and refresh the list and indicators. Loading also saves again and refreshes the
     * player controls, while expanding stops the spinner. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean handToService = false;
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService is decided against the playlist the activity held before this broadcast, so it
                // must be computed before this.playlist is replaced below. It is true when the
                // bound service has no playlist or holds that earlier one.
                if (Audio276227.this.audioService != null && (Audio276227.this.audioService.getPlaylist() == null || Audio276227.this.audioService.getPlaylist().isSamePlaylist(Audio276227.this.playlist))) {
                    handToService = true;
                }
                Playlist.RepeatMode repeatModePref = Audio276227.this.getRepeatModePref();
                Playlist.ShuffleMode shufflePref = Audio276227.this.getShufflePref();
                Playlist currentPlaylist = Audio276227_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio276227.this.playlist = currentPlaylist;
                    Audio276227.this.playlist.repeatMode = repeatModePref;
                    Audio276227.this.playlist.shuffleMode = shufflePref;
                    Audio276227.this.adoptLoadedPlaylist(Audio276227.this.playlist);
                    Audio276227.this.refreshPlaylistList();
                    Audio276227.this.updateShuffleIcon(Audio276227.this.getShufflePref());
                    Audio276227.this.updateRepeatIcon(Audio276227.this.getRepeatModePref());
                    // The loaded playlist carries the modes just applied, so it is written back to
                    // the saved file.
                    Audio276227.this.requestPlaylistSave();
                    if (handToService) {
                        Audio276227.this.audioService.setPlaylist(Audio276227.this.playlist);
                        Audio276227.this.audioService.errorCount = 0;
                    }
                    Audio276227.this.updateSeekBarUi();
                    if (Audio276227.this.audioService != null && Audio276227.this.isPlayingThisPlaylist() && Audio276227.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio276227.this.startBlink();
                    }
                }
            } else if ("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio276227.this.requestPlaylistExpand();
            } else if ("com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio276227.this.audioService != null && (Audio276227.this.audioService.getPlaylist() == null || Audio276227.this.audioService.getPlaylist().isSamePlaylist(Audio276227.this.playlist))) {
                    handToService = true;
                }
                Playlist.RepeatMode repeatModePref = Audio276227.this.getRepeatModePref();
                Playlist.ShuffleMode shufflePref = Audio276227.this.getShufflePref();
                Playlist currentPlaylist = Audio276227_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio276227.this.playlist = currentPlaylist;
                    Audio276227.this.playlist.repeatMode = repeatModePref;
                    Audio276227.this.playlist.shuffleMode = shufflePref;
                    Audio276227.this.adoptLoadedPlaylist(Audio276227.this.playlist);
                    Audio276227.this.refreshPlaylistList();
                    Audio276227.this.updateShuffleIcon(Audio276227.this.getShufflePref());
                    Audio276227.this.updateRepeatIcon(Audio276227.this.getRepeatModePref());
                    if (handToService) {
                        Audio276227.this.audioService.setPlaylist(Audio276227.this.playlist);
                        Audio276227.this.audioService.errorCount = 0;
                    }
                }
                // Stopped even when the manager had no playlist, so the spinner does not keep
                // turning after expansion ends.
                Audio276227.this.stopRefreshSpin();
            } else if (!"com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evnotro.gurisongs.Audio276227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio276227.this.stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service plays this playlist.
     * STATE_CHANGED sets buttons, blink and seek bar per state and redraws the list;
     * POSITION_CHANGED moves the seek bar and time label; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio276227.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evnotro.gurisongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                intent.getIntExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio276227.this.audioService != null) {
                            Audio276227.this.setTrackTitle(Audio276227.this.audioService.getTrackTitle());
                        }
                        Audio276227.this.updateControlButtons(true);
                        Audio276227.this.stopBlinkAndShow();
                        if (Audio276227.this.seekBar != null) {
                            Audio276227.this.seekBar.setProgress(0);
                        }
                        Audio276227.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track, so the
                    // placeholder stays in place.
                    case Stopped:
                        Audio276227.this.resetSeekBar();
                        Audio276227.this.updateControlButtons(false);
                        Audio276227.this.stopBlinkAndShow();
                        if (Audio276227.this.statusText != null && !Audio276227.this.statusText.equals(Audio276227.this.getString(R.string.no_track))) {
                            Audio276227.this.setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBarUi, which sets max and position and restarts the
                    // one-second progress loop.
                    case Playing:
                        Audio276227.this.updateSeekBarUi();
                        Audio276227.this.updateControlButtons(true);
                        Audio276227.this.stopBlinkAndShow();
                        break;
                    // Paused starts the blink timer, which toggles the current time label until
                    // playback resumes or stops.
                    case Paused:
                        Audio276227.this.updateControlButtons(false);
                        Audio276227.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio276227.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnotro.gurisongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio276227.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evnotro.gurisongs.extra.SEEK_POSITION", 0);
                    Audio276227.this.seekBar.setProgress(position);
                    Audio276227.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnotro.gurisongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped and
                // the title is not the placeholder, incoming text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio276227.this.getString(R.string.no_track);
                } else if (Audio276227.this.audioService != null && Audio276227.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio276227.this.statusText != null && !Audio276227.this.statusText.equals(Audio276227.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio276227.this.setTrackTitle(nowPlayingText);
            } else if (!"com.evnotro.gurisongs.broadcast.TRACK_CHANGED".equals(action) && "com.evnotro.gurisongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio276227.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track statuses with the playlist and player state on a
     * background thread and returns whether anything changed. It reads the activity's fields
     * directly, so the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio276227 activity;

        /**
         * With the player bound, each tracked item is checked: pinned items whose file is gone or
         * whose cache is disabled are marked not downloaded, and unpinned DOWNLOADED items are
         * confirmed or reset to NONE. QUEUED items are re-queued when queuing is allowed, and
         * stale PLAYING or STREAMING marks on other rows become STOPPED. The current item then
         * gets STREAMING, PLAYING or PAUSED from the service. Without the player only the pinned
         * and downloaded checks run.
         */
        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item, so no row of this playlist matches it.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // Stops early on cancel; changed still reports changes made up to that point, though
                    // onPostExecute skips cancelled runs.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned file counts only when caching is usable and the
                                    // file exists; otherwise the item is marked not downloaded.
                                    if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        this.activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status, and the loop moves to the next item.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    // Stops early when the task is cancelled, like the loop above.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a run that finished without cancellation and reported a
         * change.
         */
        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
