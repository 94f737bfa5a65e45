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
 * The activity is its own listener for the panel buttons and for PlaylistAdapter row taps and row
 * context menus, so a row's playlist index comes back as the itemId in onItemClick and
 * onCreateItemContextMenu.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio276317 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Hands the base class the string-array resource activity_000_classes; what the base class
     * does with these names is decided there.
     */
    @Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Kept as a field so that savePlaybackState can read the first fully visible row and
     * refreshPlaylistAdapter can scroll back to it later.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean allowLegacy = true;
    /**
     * Static, so every instance of this activity shares one ParentNavigation; isParentReachable
     * asks it about the "material" style.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

    // Extras
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Bundle key under which currentTrackTitle is saved, so the panel title is restored
     * immediately in onCreate instead of waiting for the service to reconnect.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Private constants
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The key string is "PLAYLIST_MODE" even though the constant says shuffle; the stored value is
     * a ShuffleMode name, so changing this string makes existing installs fall back to the
     * SEQUENTIAL default.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * 86,400,000 ms is 24 hours: the maximum age passed to the playlist manager when loading the
     * saved playlist file. onCreate passes 0 instead while the track-info dialog or its fetch is
     * active.
     */
    private static final long EXPIRY_MILLISECONDS = 86400000L;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten or cleared, and it is saved under
     * STATUS_TEXT_KEY.
     */
    private String currentTrackTitle;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Started every time the cache service connects to reconcile cache statuses with the playlist,
     * and cancelled in onStop.
     */
    @SuppressWarnings({ "UnusedDeclaration" })
    private PlaylistCacheTask cacheTask;

    // Fetching track info
    TrackInfoTask trackInfoTask;
    /**
     * Holds the html string passed to RemoteInfoTask's onError. isNewTrackInfoHtml treats a uri
     * equal to this value as not new, so a later info request for such a live item is shown
     * without a remote fetch. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved as a
     * parcelable so the restored progress dialog can restart the fetch, and every result, error,
     * cancel and onDestroy path clears it.
     */
    AudioItem pendingItem;
    /**
     * The trackInfo* strings are the text of the track-info dialog: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured only while the dialog is
     * showing, reset to 0 for every new track, and re-applied after the text is set.
     */
    int trackInfoScrollY;

    /**
     * True when Playlist.isExpandable reports that the tracks must be built by the playlist
     * manager. In that mode the playlist is loaded, saved and re-expanded through that service and
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, the next service connection or adapter
     * refresh starts track 0; it is cleared once acted on.
     */
    private boolean autoPlayPending;

    // Refresh action
    private boolean refreshProgressShown;
    /**
     * Decides whether the refresh item stays in the options menu; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    // Playback panel
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Holds the bindService result, so onStart binds the cache service only once and onStop
     * unbinds only what was bound.
     */
    private boolean cacheBound;
    private ServiceHandle cacheServiceHandle;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding marks a bind request that has not connected yet and serviceBound a live
     * connection; onStart skips binding when either is set, and onStop unbinds when either is set
     * so a pending bind is also released.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    // Playback parameters
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
     * once, by the player connection or refreshPlaylistAdapter, and reset to -1 even when that
     * path decides not to play.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppMeta.getDefaultColor, and it is passed
     * to AppMeta.getDefaultTitle when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look its child views up by id.
     */
    View trackInfoView;
    /**
     * One Toast is reused by showToast, which only changes its text, so successive messages go
     * through the same instance.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which runs at the end of onCreate; themeColor tints the
     * play, pause, previous and next icons and the time and title texts.
     */
    private int themeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their inactive state; derived from the toolbar
     * theme in applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it. onCreate uses
     * it to request the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate the ringtone, notification sound, alarm sound and share entries of the row
     * context menu and the share action in the toolbar; all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music controls
     * panel.
     */
    private int toolbarColor;

    // Periodic updates
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; background task
     * callbacks post through it before touching dialogs or toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Codes 1 to 4 serve twice: as context menu group ids and as the request codes given to
     * requestPermissions, which is how onRequestPermissionsResult knows which ringtone type was
     * asked for. Group ids must stay distinct because onContextItemSelected switches on them.
     */
    private static final int SET_RINGTONE_PERM = 1;
    private static final int SET_NOTIFICATION_SOUND_PERM = 2;
    private static final int SET_ALARM_SOUND_PERM = 3;
    private static final int SHARE_PERM = 4;
    /**
     * onCreateItemContextMenu here adds groups 1, 2, 3, 4 and 6; the groups from CACHE_NOW to
     * REMOVE_DOWNLOAD are handled in onContextItemSelected whenever a menu item carries them.
     */
    private static final int SHOW_TRACK_INFO = 6;
    private static final int CACHE_NOW = 11;
    private static final int CACHE_LATER = 12;
    private static final int LATER_CANCELED = 13;
    private static final int PLAY = 14;
    private static final int PLAY_CACHED = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_TIME = 18;
    private static final int REMOVE_DOWNLOAD = 19;
    /**
     * Both -1 when nothing is pending; they carry the chosen ringtone action and row across the
     * confirm dialog, the system settings screen and the runtime permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Dialog ids for showDialog and removeDialog; they share numbers with menu group codes but
     * live in a separate id space, so they do not collide.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_PERM_REQUEST = 50;

    // Blinks the current time text while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so ticks before the first
            // time update do nothing. With blinkState false the first tick hides the text, the
            // next shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Rebuilt on each invalidation: the share item is forced to always show with its icon or
     * removed, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because showRefreshProgress can only attach the spinner
        // once the item exists; a request made earlier is replayed through refreshProgressShown.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the contentAdLayout container once the base class triggers the delayed
        // load.
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        // The list position and playback state are written to preferences on every pause, so
        // refreshPlaylistAdapter can scroll back to the same row later.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation, so both dialogs are
     * refreshed or restarted here rather than in onCreateDialog, which runs once per dialog
     * instance.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, listener status, description) shows its heading,
        // divider line and text only when its value is non-empty, otherwise all three are GONE;
        // the title falls back to track_has_no_title.
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has processed the new
                            // description text; trackInfoScrollY comes from the saved state, so a
                            // recreated dialog returns to where the user was.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // With no item there is nothing to fetch; the toast and the dialog removal are posted
            // so they run after this prepare call has returned.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.could_not_get_track));
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live items get remote listener data through RemoteInfoTask unless the uri matches
            // lastBadHtml, in which case the dialog opens at once with ItemResult.empty() and
            // shows no listener section.
            if (item.source.isLive()) {
                if (isNewTrackInfoHtml(item.uri)) {
                    pendingItem = item;
                    //noinspection Convert2Diamond
                    RemoteInfoTask.ResultCallback fetchHandler = new RemoteInfoTask.ResultCallback() {

                        @Override
                        public void onResult(ItemResult metadata) {

                            trackInfoTask = null;
                            pendingItem = null;
                            showTrackInfo(item, metadata);}

                        @Override
                        public void onError(String html, int code) {

                            lastBadHtml = html;
                        }
                    };
                    RemoteInfoTask fetchTask = new RemoteInfoTask(fetchHandler);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ItemResult.empty());
                }
            } else {
                // Non-live items read their own file data through InfoCallback; a null TrackInfo
                // counts as failure, and success shows the dialog with ItemResult.empty(), so only
                // the title and description appear.
                pendingItem = item;
                //noinspection Convert2Diamond
                InfoCallback fetchHandler = new InfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {

                        // No info means the track could not be read.
                        if (info == null) {
                            onBadHtmlResult(null);
                            return;
                        }
                        trackInfoTask = null;
                        pendingItem = null;
                        showTrackInfo(item, ItemResult.empty());
                    }

                    // Shared failure path: clears the task and item, then posts the error toast
                    // and the progress-dialog removal to the handler so they run on its thread.
                    public void onBadHtmlResult(String text) {

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.error_could_not_fetch_info));
                                    removeDialog(GET_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened relative to the playlist folder when it is non-empty; for
                // folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3", otherwise the
                // uri is used as is.
                if (item.isAsset()) {
                    AssetInfoTask localTask = new AssetInfoTask(fetchHandler);
                    trackInfoTask = localTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException for a missing or compressed asset. The catch
                        // below then clears the task and pending item, shows a toast and closes the
                        // progress dialog.
                        localTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //noinspection ConstantConditions
                                    showToast(getString(R.string.error_could_not_read_file, item.uri));
                                    removeDialog(GET_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Everything that is neither live nor an asset is read by FileMetadataTask
                    // directly from its uri.
                    FileMetadataTask remoteTask = new FileMetadataTask(fetchHandler);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Runs before each display of the menu, so the checked radio items always follow the stored
     * preferences, including changes made with the panel's shuffle and repeat buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {

            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {

                // The preset id is kept when the stored mode matches neither case, so the checked
                // item falls back to shuffle on.
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
                int id = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SHUFFLE: { id = R.id.shuffle_mode_on; break; }
                    case SEQUENTIAL: { id = R.id.shuffle_mode_off; break; }
                }

                MenuItem shuffleModeItem = submenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {

            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: { id = R.id.repeat_mode_off; break; }
                    case ALL_TRACKS: { id = R.id.repeat_mode_all; break; }
                    case ONE_TRACK: { id = R.id.repeat_mode_single; break; }
                }

                MenuItem repeatModeItem = submenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates this activity's dialog boxes: the track info dialog and the "getting track info"
     * progress dialog.
     *
     * @param id a code identifying the dialog to be created
     * @return the requested dialog box
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // The info dialog's view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its child views.
        switch (id) {

            case SHOW_TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            // Cancelling the progress dialog cancels the running task and clears pendingItem, so a
            // later save does not store the item and no restored dialog restarts the fetch.
            case GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that after recreation the restored progress dialog's onPrepareDialog finds the
        // same item and starts the fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise the previous
        // value of trackInfoScrollY is kept in memory but not written.
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Saved so a refresh spinner requested before the menu existed is still shown after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, currentTrackTitle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onToolbarSwatchReady(int color, int accentColor) {

        // -1 means no swatch color: the panel background is then left unchanged, but the icons are
        // still re-tinted, with applyToolbarColors deriving a theme color when the accent is -1
        // too.
        if (color != -1) {
            toolbarColor = color;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded: onStop handed the playlist to the manager, so
        // coming back either re-expands it when the manager reports EXPANDED or reloads the saved
        // file with the 24-hour max age when it reports SAVED.
        if (playlistExpandable) {

            // Resume ads
            AdLoader.resume();

            PlaylistStatus status = Audio276317_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(EXPIRY_MILLISECONDS);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on each start so preference changes made elsewhere take effect
        // when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to music service
        if (!serviceBound  &&  !serviceBinding) {

            serviceBinding = true;
            Intent startIntent = new Intent("com.evnotro.gurisongs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service
        if (!cacheBound) {
            // cacheBound is true only when the bind request was accepted, which is what onStop
            // checks before unbinding.
            cacheBound = bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the LocalBroadcastManager obtained in onCreate, so the
        // player, ringtone and playlist-manager broadcasts arrive only between onStart and onStop.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnotro.gurisongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Resets the panel to its idle look right away; the real state is filled in when the
        // player connection reports the service.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding, so a save is not started on top of a running one.
        if (playlistExpandable  &&  !Audio276317_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from services
        if (serviceBound || serviceBinding) {

            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a new one instead
        // of skipping registration.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so they are looked up again on the next update; hiding the
        // spinner also clears refreshProgressShown.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        final int id = view.getId();

        // The service is given this activity's playlist before the play intent, so playback always
        // follows the list on screen; the track index is the playlist's current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {

            // Play current track from playlist field
            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            // Pause / resume
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            // Stop
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // Previous track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            // Next track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggle shuffle
            if (getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Toggle repeat
            Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();

            // Three-state cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
            // back to OFF, each persisted and announced with a toast.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio276317_activity_title);

        // Configure custom music controls in player panel
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Next button
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Shuffle button
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Repeat button
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Stop button
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Content
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Accent color
        if (accentColor == -1) {
            accentColor = AppMeta.getDefaultColor(this);
        }

        boolean fetchingTrackInfo;
        // Restoring the dialog texts, pending fetch, title and refresh flags lets the restored
        // managed dialogs and the refresh spinner reappear in the same state.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // fetchingTrackInfo is true when a track info fetch was still pending at save time.
            fetchingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTrackTitle = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            fetchingTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, meaning no track starts automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_EXTRA, -1);

            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and the
        // result arrives later through PlaylistManagerReceiver; a fixed playlist is built here
        // directly from the resource arrays and shown at once.
        if (!Audio276317_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276317_track_types, R.array.Audio276317_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // After a recreation with the info dialog open or a fetch pending, the max age is
                // 0 instead of 86,400,000 ms.
                long expiryTime = showingTrackInfo || fetchingTrackInfo ? 0L : EXPIRY_MILLISECONDS;
                loadPlaylistFromFile(expiryTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio276317/playlist_760364_679314_276317";
                Playlist.PlaylistExpander trackExpander = expander
                        .withResources(this,
                                R.array.Audio276317_track_files,
                                R.array.Audio276317_track_titles,
                                R.array.Audio276317_track_descriptions,
                                R.array.Audio276317_track_types
                        );
                trackExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleModeFromPrefs();
                trackExpander.repeatMode = getRepeatModeFromPrefs();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {

            // The manager is already busy, so its broadcast will deliver the playlist; on a fresh
            // start the expandable flag is computed here, otherwise it came from the bundle, and
            // the spinner is shown while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276317_track_types, R.array.Audio276317_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio276317_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276317_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * itemId is the row's playlist index and is passed as each menu item's id, so
     * onContextItemSelected gets the index back from getItemId while the group id names the
     * action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {

        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }

        AudioItem item = playlist.getItem(itemId);

        // Set menu header
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(SHOW_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set as ringtone
        if (ringtoneEnabled  &&  hasPhoneService()) {
            menu.add(SET_RINGTONE_PERM, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        // Set as notification sound
        if (notificationSoundEnabled) {
            menu.add(SET_NOTIFICATION_SOUND_PERM, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set as alarm sound
        if (alarmSoundEnabled) {
            menu.add(SET_ALARM_SOUND_PERM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareEnabled) {
            menu.add(SHARE_PERM, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A -1 item id is not a playlist row, so it goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        Intent intent = null;
        switch (item.getGroupId()) {
            // The three sound actions share one flow: on Android M and later the write-settings
            // grant comes first through the system screen, then the storage permission, and only
            // then is SetRingtoneService started.
            case SET_RINGTONE_PERM: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(SET_RINGTONE_PERM, index);
                    } else {
                        startWriteSettingsPermissionFlow(SET_RINGTONE_PERM, index);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERM: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERM, index);
                    } else {
                        startWriteSettingsPermissionFlow(SET_NOTIFICATION_SOUND_PERM, index);
                    }
                }
                break;
            }
            case SET_ALARM_SOUND_PERM: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(SET_ALARM_SOUND_PERM, index);
                    } else {
                        startWriteSettingsPermissionFlow(SET_ALARM_SOUND_PERM, index);
                    }
                }
                break;
            }
            // Share text is built from the selected row's title, artist, album, year and, for
            // remote items, its uri; an empty result falls back to the app name.
            case SHARE_PERM: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0) {
                                // Use app name
                                nowPlaying = getString(R.string.listening_to, AppMeta.getDefaultTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Setting pendingItem before showDialog matters, because preparing the GET_TRACK_INFO
            // dialog reads it to start the fetch.
            case SHOW_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
            }
            // The PLAY intent carries index, playlist id, the manager name prefix, the title and a
            // PendingIntent that reloads the playlist file, and is wrapped in a PendingIntent for
            // the cache service to fire after the download. IdGenerator.next() gives each
            // PendingIntent its own request code so they are not merged with earlier ones.
            case CACHE_NOW: {
                if (playlist != null) {

                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable()  &&  !playlistItem.source.isLive()) {
                        final int actionId = IdGenerator.next();
                        final int flags = 0;

                        Playlist thisPlaylist = playlist;
                        final String title = playlistItem.title;
                        Intent autoPlayIntent = new Intent("com.evnotro.gurisongs.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            autoPlayIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio276317_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.evnotro.gurisongs.extra.TITLE", title);
                        }
                        Intent refreshIntent = Audio276317_PlaylistManager.createLoadIntent(this, "Audio276317_playlist.json");
                        PendingIntent pendingRefreshIntent = PendingIntent.getService(this, IdGenerator.next(), refreshIntent, flags);
                        autoPlayIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT", pendingRefreshIntent);
                        final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, actionId, autoPlayIntent, flags);

                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same uri and autoplay PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                final boolean autoPlay = true;
                                final Intent downloadIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", autoPlay);
                                downloadIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay; live or non-cacheable items are skipped, as for
            // CACHE_NOW.
            case CACHE_LATER: {
                if (playlist != null) {

                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable()  &&  !playlistItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(playlistItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case LATER_CANCELED: {
                // Cancelling needs the bound cache service; with no binding nothing happens.
                if (playlist != null && audioCacheService != null) {

                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            case PLAY:
            case PLAY_CACHED: {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, and they turn off auto-resume so playback stays paused or
                // stopped.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(index)) {

                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(index)) {

                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case RESET_TIME: {
                if (audioService != null && playlist != null) {

                    boolean updateRow = false;

                    // On the playing track the player seeks to 0 and the saved progress is zeroed;
                    // on any other row only the saved progress is zeroed, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(index)) {

                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        updateRow = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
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
            }
            case REMOVE_DOWNLOAD: {
                if (playlist != null) {

                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(playlistItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
            }
        }

        // Groups not handled above go to the base class.
        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();
        // Builds share text from the service when it has a track: its title unless it equals
        // no_track, plus the uri for remote items. For title "Song" and remote uri u the text is
        // listening_to("Song") + " " + u.
        if (id == R.id.share) {

            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.currentItem());
            }

            if (nowPlaying.length() == 0) {
                // Use app name
                nowPlaying = getString(R.string.listening_to, AppMeta.getDefaultTitle(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            return true;
        } else if (id == R.id.refresh) {
            // Saves the list position first, then asks the manager to rebuild the playlist; the
            // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // Set to sequential (no shuffle)
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // handled is left false after changing the mode, so the base class also receives this
            // item and its return value decides the result.
            handled = false;

        } else if (id == R.id.shuffle_mode_on) {
            // Set to shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        } else if (id == R.id.repeat_mode_off) {
            // With no playlist the repeat choice is not stored and the item goes to the base class
            // instead.
            if (playlist != null) {
                // Set to repeat off
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                // Set to repeat one track
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                // Set to repeat all tracks
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int itemId) {

        // Negative row ids are ignored rather than passed to playTrackAt.
        if (itemId < 0) {
            return;
        }

        // Play item
        playTrackAt(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
        // Don't call super method
    }

    @Override
    protected void onDestroy() {

        // Cancelling the running info task stops its AsyncTask, which then skips onPostExecute;
        // the service reference is dropped because the binding ends with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) mapped to 0, in this
     * activity's own preferences; playback state and current index are written only when a
     * playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file and accept it only within
     * maxAgeMilliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {

        Intent loadIntent = new Intent("com.evnotro.gurisongs.Audio276317.PlaylistManager.action.LOAD", null, this, Audio276317_PlaylistManager.class);
        loadIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276317_playlist.json");
        loadIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The manager reads its static current playlist, so an empty playlist carrying the key, sync
     * mode, stored shuffle and repeat modes and owner class is set there before the service
     * starts; the resource ids tell it where the tracks come from, and SAVE_AFTER_EXPANDING makes
     * it write the file afterwards.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.evnotro.gurisongs.Audio276317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276317_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio276317/playlist_760364_679314_276317";
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeFromPrefs();
        expander.repeatMode = getRepeatModeFromPrefs();
        expander.ownerClassName = getClass().getName();
        Audio276317_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276317_track_files);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276317_track_titles);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276317_track_descriptions);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276317_track_types);
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276317_playlist.json");
        expandIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * The manager saves whatever is its static current playlist, so it must be set before
     * startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evnotro.gurisongs.Audio276317.PlaylistManager.action.SAVE", null, this, Audio276317_PlaylistManager.class);
        saveIntent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276317_playlist.json");

        Audio276317_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so this always reports true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then either asks for storage permission (with a rationale dialog when
     * the platform suggests one) and waits for onRequestPermissionsResult, or, when already
     * granted, acts at once and clears the pending state.
     */
    private void startSetRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio276317.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Audio276317.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other code does nothing.
            switch (requestCode) {
                case SET_RINGTONE_PERM: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND_PERM: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND_PERM: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog that opens the system write-settings screen for this package;
     * onActivityResult resumes the flow, and declining or cancelling clears the pending request.
     */
    private void startWriteSettingsPermissionFlow(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evnotro.gurisongs"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERM_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is decided by calling canWriteSettings again rather than from resultCode; on
        // success the storage-permission step runs with the remembered code and row.
        if (requestCode == WRITE_SETTINGS_PERM_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which the platform delivers for an interrupted request,
        // counts as denial. The pending request and row are cleared afterwards in every case,
        // including the default one.
        switch (requestCode) {
            case SET_RINGTONE_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons, and the caller tells them apart through the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void showToast(String text) {

        // Null or empty text shows nothing.
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }
        toast.setText(text);
        toast.show();
    }


    /**
     * An accent of -1 means: take the primary color of the toolbar theme; if no such theme
     * attribute exists, themeColor keeps its previous value. secondaryColor is derived from that
     * theme and themeColor, or equals themeColor when there is no theme.
     */
    private void applyToolbarColors(int accentColor) {

        // Playback panel icons
        if (accentColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeRes));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }

        secondaryColor = themeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeRes), themeColor);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }

        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to themeColor for their active modes.
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: external storage mounted, a playlist present, the index valid, the track
     * not live, and phone service for ringtones; the first failure shows its toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Prevent setting as ringtone if phone has no phone service (Wi-Fi only)
        if (!hasPhoneService()  &&  type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private boolean hasPhoneService() {

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only a definite
        // PHONE_TYPE_NONE blocks the ringtone option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int type) {

        // Only the three RingtoneManager types used by this class have names; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    // True if the cached file with the given name exists
    private boolean hasCachedFile(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the service's cache path must exist.
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Updates the seek bar and time once and reschedules itself every 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder holds a reference to the service, and the service object is taken from it
            // directly.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Get service
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Initialize view
            updatePlayerControls();

            // When the service is already paused on this playlist, the time text starts blinking
            // at once.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink time text
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Initialize playlist if needed
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist receives this activity's list. When the service holds
                // the same playlist, the activity adopts the service's object so the current index
                // and state shown match playback. A different non-empty playlist is left playing
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Service has empty playlist? Send new playlist to service

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {

                    boolean serviceMatch = playlist.isSamePlaylist(servicePlaylist);
                    if (serviceMatch) {

                        // Service has same playlist, update field
                        playlist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoplay index from the launching intent wins over autoPlayPending,
                // which plays track 0; both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleModeFromPrefs());
            updateRepeatIndicator(getRepeatModeFromPrefs());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Get service
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at its data files before PlaylistCacheTask starts
            // reading cache items from it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio276317_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio276317.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * The adapter is created once and later only given the new playlist; the list then scrolls
     * back to the row saved by savePlaybackState, or to the top when none was saved.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276317));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0); // default to top of list

            // Re-scroll to last selection
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {

                if (autoPlayTrack >= 0) {

                    boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: the service is loading, or it is
                    // paused and holds a different playlist. autoPlayTrack is consumed either way.
                    if (audioService.isLoading() || audioService.isPaused() && !serviceMatch) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isLoading() || audioService.isPaused() && !serviceMatch) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * App-wide preferences file shared by the shuffle and repeat settings, unlike getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.evnotro.gurisongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL and is parsed with valueOf, which throws
     * IllegalArgumentException for an unknown name; the playlist, service and SEQUENTIAL fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModeFromPrefs() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String name = preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as the shuffle mode: the stored name defaults to OFF and falls back to the
     * playlist, the service, then OFF only without preferences.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String name = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {

        // Nothing to do without a bound service or a playlist to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareSync();

            // Both callers set the playlist field to newPlaylist first, so this compares the
            // service's list with the new one; if they differ and are not even the same playlist,
            // the service keeps its own list and nothing is handed over.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's current index is kept unless it is -1 or points at a different
                // item than the one playing; the playing item is then searched in the new list by
                // item and then by uri. If the service plays uri u at old index 4 and u sits at
                // index 2 in the new list, the new current index is 2.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem serviceTrackItem = audioService.getCurrentItem();
                    if (serviceTrackItem != null) {
                        index = newPlaylist.indexOf(serviceTrackItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(serviceTrackItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state so rows show the right playing
            // or paused indicator.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnotro.gurisongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound and holds the same playlist as this activity; most
        // panel updates are skipped otherwise.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Broadcasts for another playlist, or with no bound service, are ignored so the panel
            // does not show foreign playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evnotro.gurisongs.broadcast.STATE_CHANGED".equals(action)) {

                final String stateString = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                intent.getIntExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, shows the play button, stops blinking and
                    // clears the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updatePlayerControls re-reads duration and position and restarts the 1000 ms
                    // progress loop.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnotro.gurisongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.evnotro.gurisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnotro.gurisongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the panel shows a
                // real title, the new text is blanked, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evnotro.gurisongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnotro.gurisongs.broadcast.ERROR".equals(action)) {
                // Service errors replace the panel title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist field changes: the loaded list is pushed to the
                // service afterwards only when the service is bound and either has no playlist or
                // holds the same one as before.
                boolean replaceCurrentList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();

                // The manager hands over its result through a static field, not through the
                // broadcast.
                Playlist loadedPlaylist = Audio276317_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat and shuffle modes override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());

                    // The loaded playlist is passed back to the manager for saving.
                    savePlaylist();

                    if (replaceCurrentList) {

                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerControls();

                    // Restarts the time blink when the service is paused on this newly loaded
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink time text
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file was loaded, so the playlist is rebuilt from its resources.
                expandPlaylist();

            } else if ("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same install sequence as PLAYLIST_LOADED, without the save (the expand request
                // asked the manager to save) and ending with the spinner hidden.
                boolean replaceCurrentList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();

                Playlist loadedPlaylist = Audio276317_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModeFromPrefs());
                    updateRepeatIndicator(getRepeatModeFromPrefs());

                    if (replaceCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evnotro.gurisongs.Audio276317.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String statusString = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, hiding the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats "title (artist, album, year)" from the non-empty parts, or the bare title when none
     * are set, then appends the uri for remote items. For title "T", artist "A" and year "Y" the
     * text is "T (A, Y)". Without a title the uri is used, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    nowPlaying += nowPlaying.length() > 0 ? " " : "";
                    nowPlaying += item.uri;

                }
            } else {
                String uri = item.uri;
                nowPlaying = uri != null && uri.length() > 0 ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The current index is set even when nothing plays. Playback starts only when the adapter has
     * an item at the index and the service is bound; the same play intent rebinds the connection
     * if the binding was lost.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Cleared so the next updatePlayerControls looks the title view up again and may
                // rewrite it.
                trackTitleView = null;

                // Bind to service
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, update play / pause button state
                    updatePlayerControls();
                }
            }
        }
    }

    private void setTrackTitle(String title) {

        // The title is remembered even when the view is missing, so later comparisons and the
        // saved state still see it.
        currentTrackTitle = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        // Lazily looked up and then kept; both setCurrentTimeText and the blink timer rely on this
        // field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    void stopTimeBlink() {

        // Does nothing until currentTimeView has been looked up; otherwise the blink stops and the
        // text is forced visible so it does not stay hidden mid-blink.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the menu item present the spinner is attached at once and the flag cleared; without it
     * the flag stays set so onCreateOptionsMenu attaches it later.
     */
    private void showRefreshProgress() {

        // Start progress
        refreshProgressShown = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        }
    }

    private void hideRefreshProgress() {
        // Hide progress
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressShown = false;
    }

    private void updatePlayerControls() {

        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The panel is live only when the service plays this playlist; otherwise it is reset
            // to a disabled bar, 0:00 times and the no_track title.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when the view was not looked up
                    // yet, no title is set or it reads no_track, so an error message or
                    // now-playing text already on screen is kept.
                    if (trackTitleView == null || currentTrackTitle == null ||  currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    // Starts the progress loop only while playing; progressUpdater keeps
                    // rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic setProgress calls from the updaters do not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();  // Current playing and action button enabled state
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only while playing this playlist; exactly one of play and pause
        // is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The local list is reshuffled when shuffle is turned on; the service's list is reshuffled
     * only when it does not share its order with the local list, so the two stay in the same
     * order. The mode is then persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                boolean reshuffle = playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true;
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {

            int color;
            // SEQUENTIAL resets the icon and uses the secondary tint, SHUFFLE keeps the icon and
            // uses the theme color, and any other value resets to the inactive look.
            switch (mode) {

                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    color = themeColor;
                    break;
                }

                default: {

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {

        // The mode goes to the service, the local playlist, the indicator and the preferences, so
        // every reader sees the same value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView viewsRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewsRepeat != null) {

            int color;
            // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
            // icon in the theme color, and ALL_TRACKS the plain icon with the theme color applied
            // after the switch.
            switch (mode) {

                case OFF: {
                    viewsRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    viewsRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                }

                case ALL_TRACKS: {
                    viewsRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    viewsRepeat.setColorFilter(color);
                    color = themeColor;
                    break;
                }

                default: {
                    viewsRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewsRepeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            viewsRepeat.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called from task callbacks; the task and item are cleared at once, and all dialog work is
     * posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ItemResult metadata) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // Remote metadata adds its description below the title and builds the status
                    // lines: online or offline, then current and unique listeners, peak listeners,
                    // max listeners and bitrate, separated by the system line separator.
                    if (metadata != null && metadata != ItemResult.empty()) {
                        trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + newLine + newLine + metadata.getDescription() : item.title;

                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // three sections; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(final String uri) {
        // A null uri is never new, and a uri equal to lastBadHtml is not new either.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Background pass over every playlist row that brings the cache service's per-uri statuses in
     * line with files on disk and with the player. It reads the activity's fields from the worker
     * thread, checks isCancelled between rows, and returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio276317 activity;

        @SuppressWarnings("NullableProblems")
        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean queueEnabled = NetworkUtils.isQueueEnabled();

                // With a bound player the pass also fixes queued and playing statuses; without one
                // only download statuses are checked.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared with each row.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned item stays downloaded only while caching is on and
                                // its file still exists. Otherwise it is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled  &&  activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (cacheEnabled  &&  activity.hasCachedFile(cacheItem.fileName)) {
                                        // keep Download status
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // reset status from Download
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED item is queued again only when queueing is enabled and
                                // the track can be cached and is not live.
                                if (queueEnabled  &&  status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable()  &&  !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)  &&  (!isPlayingCurrentPlaylist  ||  !isSameTrack)) {
                                    // Not the current item, fix
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is refreshed from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (isPlayingCurrentPlaylist  &&  isSameTrack) {
                                // Refresh status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same download rules as the bound branch: a pinned item whose
                                // file is gone or caching is off loses its download, and a
                                // DOWNLOADED item is confirmed or reset to NONE; other statuses
                                // are skipped.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled  &&  activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled  &&  activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @SuppressWarnings("NullableProblems")
        @Override
        protected void onPostExecute(Object obj) {

            // Runs on the main thread after the pass; rows are redrawn only when a status changed
            // and the task was not cancelled.
            Boolean changed = (Boolean)obj;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
