/*
 * Runs a music player screen for one playlist and keeps it in step with two bound services:
 * AudioService plays the tracks, and AudioCacheService tracks downloads and saved progress. The
 * playlist is built straight from resource arrays, or loaded, expanded and saved by the
 * Audio276262_PlaylistManager service, whose replies come back as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so every service call
 * and broadcast update happens between those two callbacks. Shuffle and repeat modes are stored in
 * one preferences file and the list scroll position in another. Context menus also show track
 * details in managed dialogs, start cache downloads, and set a track as a ringtone, notification
 * or alarm sound once the needed permissions are granted.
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
 * The activity is its own click listener, item-click listener and context-menu listener, so
 * onCreate passes this to every control button and refreshList passes this to the PlaylistAdapter
 * in all three roles; the adapter's callbacks therefore land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio276262 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    //
    // Constants
    //
    private static boolean verbose = true;
    /**
     * Preference key in the getPrefs file holding the name of a Playlist.ShuffleMode constant;
     * getShuffleMode reads it back with valueOf, so the stored text must match a constant name
     * exactly.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";            //$NON-NLS-1$
    /**
     * Preference key in the getPrefs file holding the name of a Playlist.RepeatMode constant,
     * written by setRepeatMode and read back through valueOf in getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";                //$NON-NLS-1$
    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat modes; it
     * is separate from the per-activity file that getPreferences(MODE_PRIVATE) returns, which
     * holds the list position and playback keys below.
     */
    private static final String PLAYLIST_PREFS = "com.evnotro.gurisongs.AudioActivity";
    /**
     * Key for the first fully visible list row, written by savePlaybackState and read by
     * refreshList to scroll the list back to where the user left it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * CURRENT_TRACK_INDEX_KEY and PLAYER_STATE_KEY are written together by savePlaybackState, and
     * only when a playlist exists, so either key may be absent from the file.
     */
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    //
    // Members
    //
    private static AndromoActivity.ParentNavigation helper =
            new AndromoActivity.ParentNavigation();
    /**
     * The list shown on screen; null until it is built from resources or a PlaylistManager
     * broadcast delivers one, and it is replaced by the service's own instance when
     * onServiceConnected finds the service holding the same playlist.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is on screen; it is saved in the instance state, decides
     * whether onSaveInstanceState records the scroll offset, and in onCreate makes loadPlaylist
     * skip the one-day age limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is captured in onSaveInstanceState,
     * reset to 0 whenever new info is filled in, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo or LocalInfoCallback and read only by
     * onPrepareDialog, which hides a section's heading, rule and text whenever its string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; set before showDialog(3) and cleared when a result,
     * failure or cancel arrives, and saved in the instance state so a restored activity knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; callbacks set it back to null when they deliver a result.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose remote lookup gave no usable result; isNewBadHtml compares
     * against it to skip a repeat fetch, and volatile makes a write by the callback visible to the
     * thread that later reads it.
     */
    volatile String lastBadHtml;

    /**
     * Lowercases the literal "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventKey() {
        String title = "Audio".toLowerCase();
        return title + "_event";                                        //$NON-NLS-1$
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "Best", artist "Band", no
     * year gives "Song (Best, Band)", and for a remote item a space and the uri follow. With an
     * empty title only the uri is used. A null item gives an empty title. The result is always
     * passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one of album, artist or year is
                // non-empty; the nested branches put commas only between the parts that are
                // present, so "Song (2001)" never gets a stray comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";                                      //$NON-NLS-1$
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;                         //$NON-NLS-1$
                        }
                        if (hasYear) {
                            title += ", " + year;                           //$NON-NLS-1$
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;                       //$NON-NLS-1$
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";                                       //$NON-NLS-1$
                }
                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole title, so it is not repeated.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";                                   //$NON-NLS-1$
                    }
                    title += item.uri;
                }
            } else {
                // Reset because item.title may be null here, and an item without title or uri must
                // still give an empty string rather than null.
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The built text, which may be empty, is the argument to the listening_to resource string,
        // so the caller always gets the formatted sentence.
        return getString(com.evnotro.gurisongs.R.string.listening_to, title);
    }

    /**
     * Background colour reported by onToolbarSwatchReady; it is stored only when the reported
     * value is not -1 and is used to paint the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 marks "not chosen yet": onCreate replaces it with AppMeta.getDefaultColor, and the share
     * paths pass it to AppMeta.getDefaultTitle.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex remember
     * which action waits on a permission; -1 in either means nothing is pending, and every
     * permission result or dialog dismissal resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM but onStart overwrites it from PodcastPreferences before the service is
     * bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * activeIconColor and inactiveIconColor start at the same value; applyToolbarColors replaces
     * both from the toolbar theme or the swatch, and the mode indicators use inactive for "off"
     * and active for "on".
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    // the AudioService instance shared with this activity
    private AudioService audioService;
    // a reference to the AudioCacheService instance shared with this activity (if any)
    private AudioCacheService cacheService;
    /**
     * Set back to null whenever the cache service disconnects.
     */
    private ServiceHandle pendingCacheCallback;
    // whether or not the audio service is bound
    private boolean playerBound = false;
    // whether or not we've requested binding
    private boolean playerBindRequested = false;
    // whether or not the audio cache service is bound
    private boolean cacheBound;
    // our configuration state
    private boolean configChanging;
    /**
     * True when the track list comes from the PlaylistManager (load, expand, save) rather than
     * straight from resources; onStop saves and onRestart reloads only in that case, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start the first track once both a playlist and the
     * service exist; onCreate sets it to false and each consumer clears it after use.
     */
    private boolean pendingAutoPlay;
    private boolean needRefreshAction; // whether or not to show the refresh action
    private MenuItem refreshMenuItem; // the refresh action button
    /**
     * Set by startRefreshAnimation when the menu has not been built yet, then acted on in
     * onCreateOptionsMenu; it is also kept in the saved instance state so a recreated screen
     * resumes the spinner.
     */
    private boolean refreshWhenReady; // whether or not to start showing the
    // progress indicator when the actionbar is ready
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    // Status text
    private String statusText;
    /**
     * Toggled by each statusBlinker tick; when the current value is true the tick shows the
     * elapsed time and when false it hides it, so the view alternates.
     */
    private boolean statusBlinkVisible = false;
    // track to play once the service is connected or the playlist is loaded
    private int autoPlayTrack = -1;
    // references to common UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The seek bar's range is the track duration reported by the service; onStop sets this to
     * null, which also stops progressUpdater from rescheduling, and updateControls looks it up
     * again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    // receivers for broadcasts from the services
    private AudioServiceReceiver serviceStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the activity is constructed, so it posts to the main thread; the metadata
     * callbacks rely on this to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    //
    // Dialogs
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll offset; it is inflated with no parent
                // because the AlertDialog hosts it.
                trackInfoView = inflater.inflate(com.evnotro.gurisongs.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.evnotro.gurisongs.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the scroll offset and stops onPrepareDialog from
                                // refilling a dialog the user has closed.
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
            case 3:
                // Indeterminate because the metadata tasks report no progress; the dialog is
                // removed by whichever path delivers the result or failure.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.evnotro.gurisongs.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the task and clears pendingItem so no
                        // later result or saved state resumes the fetch; removeDialog discards the
                        // cached dialog so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Case 2 copies the trackInfo strings into the dialog; case 3 starts the metadata fetch
        // for pendingItem, so showing the spinner is what triggers the work.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.title_text);
                    if (title != null) {
                        // An empty or null title still shows the section, filled with the
                        // track_has_no_title text; the sections below are hidden instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(com.evnotro.gurisongs.R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream stats and description all follow the same rule:
                    // heading, rule line and text become VISIBLE together when the string is
                    // non-empty and GONE together otherwise, and each view is null-checked because
                    // the layout may omit it.
                    View artistHeading, artistHRule;
                    TextView artist;
                    artistHeading = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.artist_heading);
                    artistHRule = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.artist_line);
                    artist = (TextView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHRule != null) {
                            artistHRule.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHRule != null) {
                            artistHRule.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    // Album section, shown or hidden by the same rule as artist.
                    View albumHeading, albumHRule;
                    TextView album;
                    albumHeading = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.album_heading);
                    albumHRule = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.album_line);
                    album = (TextView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHRule != null) {
                            albumHRule.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHRule != null) {
                            albumHRule.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    // Year section; fillTrackInfo always sets the year to "", so this section
                    // shows only for values filled by LocalInfoCallback.
                    View yearHeading, yearHRule;
                    TextView year;
                    yearHeading = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.year_heading);
                    yearHRule = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.year_line);
                    year = (TextView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHRule != null) {
                            yearHRule.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHRule != null) {
                            yearHRule.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    // The stream statistics section, filled only by fillTrackInfo from ItemResult
                    // metadata; LocalInfoCallback sets it to "" so it stays hidden for local
                    // files.
                    View shoutcastHeading, shoutcastHRule;
                    TextView shoutcast;
                    shoutcastHeading = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.shoutcast_heading);
                    shoutcastHRule = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.shoutcast_line);
                    shoutcast = (TextView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHRule != null) {
                            shoutcastHRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastHRule != null) {
                            shoutcastHRule.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading, descriptionHRule;
                    TextView description;
                    descriptionHeading = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.description_heading);
                    descriptionHRule = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.description_line);
                    description = (TextView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHRule != null) {
                            descriptionHRule.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.evnotro.gurisongs.R.id.scrollview);
                            if (scroll != null) {
                                // Deferred with post so scrollTo runs after the dialog's views are
                                // laid out; before layout the content has no height and the offset
                                // would be lost.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHRule != null) {
                            descriptionHRule.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // get track metadata
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // need to go remote
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            RemoteInfoCallback callback = new RemoteInfoCallback(item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            // The task gets the stream uri; its result comes back through
                            // RemoteInfoCallback, which routes every outcome to showTrackInfo.
                            task.execute(item.uri);
                        } else {
                            // previous request for this stream failed
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        LocalInfoCallback callback = new LocalInfoCallback(item);
                        // assets are read through a file descriptor
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;     //$NON-NLS-1$
                                }
                                // openFd throws an IOException, caught below, when the asset
                                // cannot be opened this way.
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // The failure is posted rather than handled inline so it runs
                                // after onPrepareDialog returns; it then removes the spinner and
                                // shows the info that the item alone provides.
                                if (handler != null) {
                                    handler.post(new PostFailureRunnable(item));
                                }
                            }
                        } else {
                            // Non-asset local items are read by uri; the result arrives at
                            // LocalInfoCallback.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when the spinner is shown with no pendingItem, for example after
                    // recreation with nothing saved; the posted runnable closes the spinner and
                    // shows an error.
                    if (handler != null) {
                        handler.post(new NoItemRunnable());
                    }
                }
                break;
        }
    }

    //
    // Event handlers
    //

    @Override
    public void onClick(View v) {
        // Routes each control button by view id. Play, pause and stop do nothing until the
        // AudioService is bound, while prev and next fall back to moving the local selection.
        if (v != null) {
            int id = v.getId();
            if (id == com.evnotro.gurisongs.R.id.play) {
                // start playback, which will use existing loaded content if
                // available
                if (audioService != null) {
                    // The service is handed this playlist before the play intent is sent; the
                    // TRACK_INDEX extra is the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    // errorCount is reset to 0 before every explicit play, and the same reset
                    // appears wherever this screen starts or changes playback.
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.evnotro.gurisongs.R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the bound service as startService intents carrying its
                    // own action strings; nothing happens if the service is not bound.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.evnotro.gurisongs.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.evnotro.gurisongs.R.id.prev) {
                // When the service is playing this playlist, it moves the track itself; otherwise
                // only the local selection moves and the list is redrawn, and playback does not
                // start.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                com.evnotro.gurisongs.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.evnotro.gurisongs.R.id.next) {
                // Same split as prev, with MANUAL as the advance trigger for the local move.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                com.evnotro.gurisongs.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.evnotro.gurisongs.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode falls into the
                // default branch and becomes SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                switch (currentMode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.evnotro.gurisongs.R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.evnotro.gurisongs.R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == com.evnotro.gurisongs.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step updates the
                // service, the playlist, the indicator and the stored preference, and shows a
                // toast.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evnotro.gurisongs.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evnotro.gurisongs.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evnotro.gurisongs.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry (group 6) is offered only when the item exists; a null item
                // gets the generic header and only the other entries.
                menu.add(6, position, 0, com.evnotro.gurisongs.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.evnotro.gurisongs.R.string.audio_context_menu_title);
            }
            // hasTelephony is true unless the device reports no phone radio, so the ringtone entry
            // is offered only where calls can ring.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, com.evnotro.gurisongs.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, com.evnotro.gurisongs.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, com.evnotro.gurisongs.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, com.evnotro.gurisongs.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6:
                // view track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog case 3, which starts the fetch
                        // for the pendingItem set just above.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // set as ringtone
                if (showRingtoneOption) {
                    // Writing system settings is checked first; startRingtoneAction then checks
                    // storage permission. Without settings access the user is asked to open the
                    // system screen, and onActivityResult resumes the action.
                    if (canWriteSettings()) {
                        startRingtoneAction(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // set as notification
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // set as alarm
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // share
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Uses the same text builder as the toolbar share fallback; if the
                            // text is empty the default app title is used.
                            String shareTitle = describeItem(audioItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(com.evnotro.gurisongs.R.string.listening_to,
                                        AppMeta.getDefaultTitle(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this,
                                    com.evnotro.gurisongs.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.evnotro.gurisongs.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // cache functions
            case PlaylistAdapter.QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only cacheable, non-live items are queued: directly when the cache
                        // service is bound, otherwise by starting it with a DOWNLOAD intent whose
                        // AUTOPLAY extra is false.
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                // start the cache service with the download request
                                Intent cacheIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; with none bound the request is dropped
            // without a message.
            case PlaylistAdapter.CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Download-and-play: the cache service is given a PendingIntent that, when fired,
            // starts AudioService with PLAY for this track, the playlist id, the manager prefix,
            // the title and a second PendingIntent that reloads the saved playlist file.
            case PlaylistAdapter.DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with flags 0 a matching existing PendingIntent would
                            // otherwise be reused with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent observerIntent = new Intent("com.evnotro.gurisongs.audio.action.PLAY", null, this, AudioService.class);
                            observerIntent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", trackIndex);
                            observerIntent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                observerIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            observerIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio276262_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                observerIntent.putExtra("com.evnotro.gurisongs.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio276262_PlaylistManager.createLoadIntent(this, "Audio276262_playlist.json");
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            observerIntent.putExtra("com.evnotro.gurisongs.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                            PendingIntent observer = PendingIntent.getService(this, requestCode, observerIntent, 0);
                            if (observer != null) {
                                if (cacheService != null) {
                                    // When the service is not bound, the same observer travels as
                                    // the AUTOPLAY_INTENT extra of a DOWNLOAD intent, with
                                    // AUTOPLAY true.
                                    cacheService.download(audioItem.uri, false, true, observer);
                                } else {
                                    // start the cache service with the download request
                                    Intent cacheIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", observer);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        com.evnotro.gurisongs.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Group 15 is handled exactly like PlaylistAdapter.PLAY.
            case PlaylistAdapter.PLAY:
            case 15:
                playTrack(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only to the current track of the playlist the service is playing;
            // auto-resume is switched off first.
            case PlaylistAdapter.PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service is playing this playlist and the track
                    // is its current one; otherwise the menu action does nothing.
                    boolean matchesCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(trackIndex);
                    if (matchesCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.STOP:
                if (audioService != null && playlist != null) {
                    boolean matchesCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(trackIndex);
                    if (matchesCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Example: when the current track is playing, the service seeks to 0 and the cached
            // progress is cleared; for any other track only the cached progress is cleared, and
            // only if the cache service is bound. The list is redrawn only when something changed.
            case PlaylistAdapter.RESET_PROGRESS:
                // reset the playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean matchesCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(trackIndex);
                    if (matchesCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cached copy is deleted directly when bound, or through a DELETE intent that
            // starts the cache service.
            case PlaylistAdapter.DELETE_CACHED:
                // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            // start the cache service with the delete request
                            Intent cacheIntent = new Intent("com.evnotro.gurisongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evnotro.gurisongs.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean handled = false;
        inflater.inflate(com.evnotro.gurisongs.R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(com.evnotro.gurisongs.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.evnotro.gurisongs.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.evnotro.gurisongs.R.id.share);
        }
        if (needRefreshAction) {
            // record the MenuItem for the refresh button
            refreshMenuItem = menu.findItem(com.evnotro.gurisongs.R.id.refresh);
            // start the refresh indicator if it was requested before the menu existed
            if (refreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // clear the cached MenuItem
            refreshMenuItem = null;
            menu.removeItem(com.evnotro.gurisongs.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(com.evnotro.gurisongs.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.evnotro.gurisongs.R.id.goto_current_track:
                // This item always answers with the no-current-track toast and does not move the
                // list.
                Toast.makeText(this, com.evnotro.gurisongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.evnotro.gurisongs.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.evnotro.gurisongs.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.evnotro.gurisongs.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.evnotro.gurisongs.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.evnotro.gurisongs.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.evnotro.gurisongs.R.id.refresh:
                // save playback state
                savePlaybackState();
                // expand the playlist with the latest remote content
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.evnotro.gurisongs.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case com.evnotro.gurisongs.R.id.share:
                // Text comes from the service when it has a track, formatted with listening_to
                // unless the title is the no_track placeholder, with the uri appended for remote
                // items; otherwise it comes from the playlist's current item. If it is still
                // empty, the default title is used.
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(com.evnotro.gurisongs.R.string.no_track))) {
                            shareTitle = getString(com.evnotro.gurisongs.R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";                              //$NON-NLS-1$
                        }
                        shareTitle += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareTitle = describeItem(playlist.currentItem());
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(com.evnotro.gurisongs.R.string.listening_to,
                            AppMeta.getDefaultTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");                       //$NON-NLS-1$
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOption = menu.findItem(com.evnotro.gurisongs.R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu shuffleMenu = shuffleOption.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode current = getShuffleMode();
                MenuItem selection = null;
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    selection = shuffleMenu.findItem(com.evnotro.gurisongs.R.id.shuffle_mode_off);
                } else {
                    selection = shuffleMenu.findItem(com.evnotro.gurisongs.R.id.shuffle_mode_on);
                }
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }
        MenuItem repeatOption = menu.findItem(com.evnotro.gurisongs.R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatMenu = repeatOption.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode current = getRepeatMode();
                MenuItem selection = null;
                switch (current) {
                    case OFF:
                    default:
                        selection = repeatMenu.findItem(com.evnotro.gurisongs.R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selection = repeatMenu.findItem(com.evnotro.gurisongs.R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selection = repeatMenu.findItem(com.evnotro.gurisongs.R.id.repeat_mode_all);
                        break;
                }
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // returning from the write settings screen: resume the pending action if allowed
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // startRingtoneAction stores the pending values again and may ask for storage
                    // permission, in which case onRequestPermissionsResult finishes the job.
                    startRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // we can't write settings and now can't do that action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.evnotro.gurisongs.R.string.Audio276262_activity_title);
        // make sure our controls are instantiated
        ViewStub controls = (ViewStub) findViewById(com.evnotro.gurisongs.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.evnotro.gurisongs.R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout instead
            // of one set here.
            controls.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the controls area is hidden.
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once here and reused by updatePlayPauseButtons, which repeats the
        // lookup only if a field is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = null;
        btn = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.stop);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // No null check: the layout must contain the recycler, because later code uses
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(com.evnotro.gurisongs.R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Chosen only if no colour has been set yet; -1 is the "unset" marker.
        if (accentColor == -1) {
            accentColor = AppMeta.getDefaultColor(this);
        }
        boolean trackInfoKnown = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");               //$NON-NLS-1$
            trackInfoKnown = showingTrackInfo;
            // The key string must match the one written in onSaveInstanceState exactly, or the
            // failed-stream memory is lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");                         //$NON-NLS-1$
            // A restored pendingItem counts as known track info, which makes onCreate load the
            // playlist with a max age of 0 instead of one day.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");                 //$NON-NLS-1$

            if (pendingItem != null) {
                trackInfoKnown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");                    //$NON-NLS-1$
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");                    //$NON-NLS-1$
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");                  //$NON-NLS-1$
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");                      //$NON-NLS-1$
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");            //$NON-NLS-1$
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");        //$NON-NLS-1$
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);                //$NON-NLS-1$
            statusText = savedInstanceState.getString("StatusText");                            //$NON-NLS-1$
            if (statusText != null) {
                // The last status line is shown again at once, before the service reconnects and
                // updateControls runs.
                setTrackTitle(statusText);
            }
            refreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");   //$NON-NLS-1$
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");             //$NON-NLS-1$
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");          //$NON-NLS-1$
        }
        // see if we have an intent for the initial track to play
        Intent initialIntent = getIntent();
        if (initialIntent != null) {
            // -1 when the extra is absent; a non-negative index is played by onServiceConnected or
            // refreshList, whichever finds both the list and the service first.
            autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
            initialIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built from resources. When the manager is busy, its pending broadcast supplies
        // the list, so only the flags and the spinner are set here.
        if (!Audio276262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.evnotro.gurisongs.R.array.Audio276262_track_types,
                    com.evnotro.gurisongs.R.array.Audio276262_track_files);
            if (playlistExpandable) {
                // load the saved playlist; it may be at most a day old unless track info is being shown
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when track info is being shown or fetched, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoKnown ? 86400000L : 0L);
            } else {
                // build the track list from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so a list built from resources here and
                // one expanded by the manager share one identity.
                builder.key = "Audio276262/playlist_760364_679314_276262";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        com.evnotro.gurisongs.R.array.Audio276262_track_files,
                        com.evnotro.gurisongs.R.array.Audio276262_track_titles,
                        com.evnotro.gurisongs.R.array.Audio276262_track_descriptions,
                        com.evnotro.gurisongs.R.array.Audio276262_track_types);
                resourceBuilder.syncMode = Playlist.SyncMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshList installs the adapter right away, since no PlaylistManager broadcast
                // will arrive for a resource-built list.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.evnotro.gurisongs.R.array.Audio276262_track_types,
                        com.evnotro.gurisongs.R.array.Audio276262_track_files);
                // Computed only on a fresh start; after recreation the saved flags read above are
                // kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio276262_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets refreshWhenReady, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(com.evnotro.gurisongs.R.id.contentAdLayout));
        // check for display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the icon colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio276262_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);                        //$NON-NLS-1$
        }
        outState.putString("LastBad7Html", lastBadHtml);                                    //$NON-NLS-1$
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);                          //$NON-NLS-1$
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(com.evnotro.gurisongs.R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);                      //$NON-NLS-1$
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);                               //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum);                               //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist);                             //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear);                                 //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);                       //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription);                   //$NON-NLS-1$
        outState.putBoolean("StartProgressWhenActionReady", refreshWhenReady);              //$NON-NLS-1$
        outState.putBoolean("NeedRefreshAction", needRefreshAction);                        //$NON-NLS-1$
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);                    //$NON-NLS-1$
        outState.putString("StatusText", statusText);                                       //$NON-NLS-1$
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBindRequested) {
            // bind
            playerBindRequested = true;
            Intent intent = new Intent("com.evnotro.gurisongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder is delivered
            // later to playerConnection.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false if the bind fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (serviceStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.broadcast.STATE_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnotro.gurisongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceStateReceiver = new AudioServiceReceiver();
            if (serviceStateReceiver != null) {
                localBroadcastManager.registerReceiver(serviceStateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Called before either connection arrives; with no service yet, it shows the disabled,
        // no-track state.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio276262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound || playerBindRequested) {
            // disconnect from the service
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceStateReceiver);
            serviceStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling progressBar makes a queued progressUpdater run stop rescheduling, and nulling
        // trackTitleView makes the next updateControls rewrite the title.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // synchronizes the cache state of the playlist's tracks with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the activity's fields
         * through this reference.
         */
        Audio276262 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean isCacheEnabled = NetworkUtils.isCacheEnabled();
                boolean isQueueEnabled = NetworkUtils.isQueueEnabled();
                if (activity.audioService != null) {
                    //
                    // The service is open
                    //
                    boolean playingThis = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentTrack = playingThis
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel stops the sync
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameTrack(currentTrack);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item whose file is missing, or whose cache is disabled,
                                // is marked not downloaded; a pinned item whose file is present is
                                // left alone.
                                if (cacheItem.pinned) {
                                    // a pinned item must still have its file
                                    if (!(isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // sync the downloaded state to the cache
                                    if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    isChanged = true;
                                }
                                // Read from the CacheItem fetched before the updates above.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // QUEUED items are queued again when queueing is enabled. A
                                // PLAYING or STREAMING status on a track that is not the one
                                // playing from this list is reset to STOPPED.
                                if (isQueueEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThis || !isPlayingTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The track being played takes STREAMING or PLAYING from the service,
                            // or PAUSED; any other player state leaves its status as it was.
                            if (playingThis && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    //
                    // The service isn't open
                    //
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can unbox it from the generic Object result.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // The redraw happens only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * At most one sync task is referenced at a time: each cache connection replaces it and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen's title resource is used as the analytics title; getActivityTypeForAnalytics
        // below always returns "Audio".
        return this.getString(com.evnotro.gurisongs.R.string.Audio276262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(com.evnotro.gurisongs.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the recycler, the music_controls stub and the
        // contentAdLayout that onCreate expects.
        this.setContentView(com.evnotro.gurisongs.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(com.evnotro.gurisongs.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Picks the active colour from titleTextColor, or from the toolbar theme's primary colour when
     * -1 is passed, and derives the inactive colour from the theme's secondary colour. Transport
     * icons and texts get the active colour, and the two mode indicators start with the inactive
     * one.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            // derive the active icon color from the toolbar theme
            int resourceId = ThemeUtils.getAttrResourceId(this, com.evnotro.gurisongs.R.attr.toolbar_theme);
            // If the theme attribute cannot be resolved, activeIconColor keeps its previous value.
            if (resourceId != 0) {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resourceId));
                activeIconColor = titleTextColor;
            }
        } else {
            activeIconColor = titleTextColor;
        }
        // use a tinted version of the active color as the inactive icon color
        inactiveIconColor = activeIconColor;
        final int resourceId = ThemeUtils.getAttrResourceId(this, com.evnotro.gurisongs.R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resourceId), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(com.evnotro.gurisongs.R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.evnotro.gurisongs.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(com.evnotro.gurisongs.R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(com.evnotro.gurisongs.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(com.evnotro.gurisongs.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.evnotro.gurisongs.R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(com.evnotro.gurisongs.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.evnotro.gurisongs.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.evnotro.gurisongs.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    //
    // Helper methods
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // mark service as bound
            playerBound = true;
            // set up the controls and status according to the current state
            updateControls();
            // blink the elapsed time while the current track is paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list or an empty one, it gets ours. If it has the same
                // playlist, we adopt its instance so both share one object. If it plays a
                // different list, it is left alone and this screen's broadcasts are ignored.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // set the service play list from our data
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // use the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent takes priority over pendingAutoPlay, and both
                // triggers are cleared so a reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // reset the trigger
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            playerBound = false;
        }
    };
    /**
     * Selects the cache's data file, preloads this playlist's cache file, then starts a
     * CacheSyncTask to reconcile the records with the files and player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // mark service as bound
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio276262_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio276262.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheCallback = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the PlaylistManager's broadcasts. A loaded or expanded list replaces the current one
     * while keeping the user's shuffle and repeat modes; a missing saved list triggers an
     * expansion; and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether the service is using the same playlist
                boolean autoStart = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist()
                            .isSamePlaylist(playlist)) {
                        autoStart = true;
                    }
                }
                // load the latest list, but preserve our shuffle and repeat settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276262_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService carries the service's current track and state into the new
                    // list before the adapter is refreshed, so the highlighted row matches what is
                    // playing.
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved straight back; an expanded list is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // blink the elapsed time if the current track is paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist yet, so build one
                expandPlaylist();
            } else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service is using the same playlist
                boolean autoStart = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist()
                            .isSamePlaylist(playlist)) {
                        autoStart = true;
                    }
                }
                // load the latest list, but preserve our shuffle and repeat settings
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276262_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // regardless, just stop the ongoing refresh
                stopRefreshAnimation();
            } else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.evnotro.gurisongs.Audio276262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evnotro.gurisongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other value. Only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls. Every broadcast is dropped unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore the broadcast if we're not playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evnotro.gurisongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnotro.gurisongs.extra.STATE");
                intent.getIntExtra("com.evnotro.gurisongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        // reset time to 0
                        if (progressBar == null) {
                            // Looked up again because onStop sets the field to null and a Stopped
                            // broadcast can arrive before updateControls has run.
                            progressBar = (SeekBar) findViewById(com.evnotro.gurisongs.R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Example: after a stop, a real title is cleared to "", but the no_track
                        // placeholder is left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(com.evnotro.gurisongs.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn for every state change so each row's status reflects the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnotro.gurisongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while progressBar is null, for example between onStop and the next
                // updateControls.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnotro.gurisongs.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    // elapsed time
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evnotro.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.evnotro.gurisongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the player is stopped and a
                // real title is showing, the new text is blanked rather than shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(com.evnotro.gurisongs.R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(com.evnotro.gurisongs.R.string
                                    .no_track))) {
                        nowPlaying = "";                                    //$NON-NLS-1$
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.evnotro.gurisongs.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.evnotro.gurisongs.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title line; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Since
     * statusBlinkVisible starts false, the first tick hides the time and the second shows it
     * again.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Polls the player position and reschedules itself every 1000 ms while the service reports
     * playing; it stops once playback stops or progressBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // check the position in the player
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        // elapsed time
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 goes to the seek bar, which clamps it to its minimum,
                        // while the time text shows "0:00".
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");                     //$NON-NLS-1$
                    }
                    if (audioService.isPlaying()) {
                        // call the handler again
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reads the service's state into the controls. With the service playing this playlist, it
     * enables seeking, sets the range and times and starts polling; otherwise it disables the bar,
     * shows 0:00 and the no_track title, and redraws the list.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(com.evnotro.gurisongs.R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is written only when no title view is cached yet, no status exists
                    // or the placeholder is showing, so a fresher now-playing text from a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(com.evnotro.gurisongs.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // check the position in the player
                    int currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                        timeString = "0:00";                       //$NON-NLS-1$
                    }
                    // elapsed time
                    setCurrentTimeText(timeString);
                    // total duration
                    int durationMills = audioService.getDuration();
                    // A duration of -1, as reported when no duration is known, is shown as "0:00".
                    if (durationMills != -1) {
                        timeString = TimeFormatter.format(durationMills);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    // Polling starts only while playing; the Playing broadcast calls this method
                    // again when playback begins.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on every call. A user drag seeks only when the service
                // plays this playlist, but the time text follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio276262.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // only seek if we are playing the current playlist
                                Audio276262.this.audioService.seekTo(progress);
                            }
                            // update the text field
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.evnotro.gurisongs.R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, looks the item up through the adapter, hands the list to
     * the service and sends PLAY with the same index. Nothing plays before refreshList has
     * installed the adapter or while the service is unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the adapter lookup, and the service reads
            // playlist.getCurrentIndex() when given the list. Both must agree with the TRACK_INDEX
            // extra.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnotro.gurisongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateControls rewrite the title for
            // the new track.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the play intent, and the
            // connection callback then updates the controls.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                // make sure our controls are updated
                updateControls();
            }
        }
    }

    /**
     * Records the first fully visible row in the activity's own preferences, with the playlist's
     * state name and current index when a list exists. Example: with no row fully visible the
     * index is -1 and 0 is stored. Nothing is written when the layout manager is missing.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is null; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the repeat mode from the getPrefs file, defaulting to OFF; valueOf throws if the
     * stored text matches no constant. The playlist, service and OFF fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString(REPEAT_MODE, defaultName);
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // use a default
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString(PLAYLIST_MODE, defaultName);
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // use a default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
    }

    /**
     * Creates the adapter the first time and otherwise swaps the playlist into the existing
     * adapter, which keeps the scroll state. It then scrolls to the saved row and may start
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        //
        // Initialize or refresh the adapter (to preserve scroll position)
        //
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context and as both listener roles, with the
            // row layout specific to this playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    com.evnotro.gurisongs.R.layout.audio_list_row_audio276262));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        //
        // Restore the list position
        //
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 with the service paused on this same list does not play but
            // is still cleared; it plays only while the service is loading or is paused on another
            // list.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistEqualsCurrentPlaylist =
                        playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !servicePlaylistEqualsCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // clear the autoplay trigger
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistEqualsCurrentPlaylist =
                        playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !servicePlaylistEqualsCurrentPlaylist)) {
                    playTrack(0); // start at the 1st track
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Builds a base list with the shared key and current modes, hands it to the manager through
     * setLoadedPlaylist, then sends the resource array ids and the file name with a request to
     * save after expanding. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        // expand the playlist and save it afterwards
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.EXPAND", null, context, Audio276262_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio276262/playlist_760364_679314_276262";
        builder.syncMode = Playlist.SyncMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The base list is set before startService so it is in place before the manager handles
        // the intent.
        Audio276262_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILES_RES_ID", com.evnotro.gurisongs.R.array.Audio276262_track_files);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TITLES_RES_ID", com.evnotro.gurisongs.R.array.Audio276262_track_titles);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evnotro.gurisongs.R.array.Audio276262_track_descriptions);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evnotro.gurisongs.R.array.Audio276262_track_types);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276262_playlist.json");
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file if it is at most maxAge milliseconds old; its
     * replies are handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.LOAD", null, Audio276262.this, Audio276262_PlaylistManager.class);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276262_playlist.json");
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current list, null included, to the manager through setLoadedPlaylist and asks it
     * to write the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnotro.gurisongs.Audio276262.PlaylistManager.action.SAVE", null, this,
                Audio276262_PlaylistManager.class);
        intent.putExtra("com.evnotro.gurisongs.PlaylistManager.extra.FILENAME", "Audio276262_playlist.json");
        Audio276262_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // adopts the given playlist in the service, keeping the service's current track where possible
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new list itself.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it still points at the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri, and -1 means not found.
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
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Both time setters look up their view once and cache it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.evnotro.gurisongs.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.evnotro.gurisongs.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int playButtonCode = 1; // play
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playButtonCode = 0; // pause
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.play);
        }
        if (playButton != null) {
            if (playButtonCode == 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonCode == 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blink also forces the elapsed time visible, in case the blinker last left it
     * hidden.
     */
    void stopTimeBlink() {
        // Ends the paused blinking and shows the time. currentTimeView is found lazily by
        // setCurrentTimeText, so nothing happens before that method has run once.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because it is saved in the instance
     * state and compared against the no_track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.evnotro.gurisongs.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive colour, and SHUFFLE keeps the current icon
     * in the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.evnotro.gurisongs.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.evnotro.gurisongs.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.evnotro.gurisongs.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and shuffles it, then updates the service's list, the
     * indicator, the stored preference and shows a toast. The toast is skipped when message is
     * null or empty, as from the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service shares this activity's Playlist instance, it has just been shuffled
            // above and sharesOrderWith holds, so it is not shuffled a second time. A separate service
            // list is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon in the
     * active colour, and ALL_TRACKS shows the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.evnotro.gurisongs.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.evnotro.gurisongs.R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.evnotro.gurisongs.R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.evnotro.gurisongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, com.evnotro.gurisongs.R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.evnotro.gurisongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then this playlist; both may be absent, and the preference is
     * written regardless, so the choice survives until a list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators are drawn from the stored preferences rather than from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast has its text replaced and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for a null or empty file name or when the cache service is not bound; otherwise true
     * when the file exists at the service's cache path.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE means
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the action and track, then either asks for storage permission, after a confirm
     * dialog if a rationale is due, or, when permission is already granted, starts the
     * set-ringtone work and clears the pending state.
     */
    private void startRingtoneAction(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String title = getString(com.evnotro.gurisongs.R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is the permission request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio276262.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear the pending request code and track index
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // clear the pending request code and track index
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(title, listener, cancelListener);
            } else {
                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone needs telephony. Each failure shows its own toast;
     * otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(com.evnotro.gurisongs.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.evnotro.gurisongs.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnotro.gurisongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.evnotro.gurisongs.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.evnotro.gurisongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.evnotro.gurisongs.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display strings for the toasts
     * above.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Any type other than alarm, ringtone and notification throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = com.evnotro.gurisongs.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = com.evnotro.gurisongs.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = com.evnotro.gurisongs.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Before API 23 there is no separate write-settings permission, so true is returned; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and cancel or dismissal clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final String title = getString(com.evnotro.gurisongs.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the write settings screen for this application
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnotro.gurisongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // clear the pending request code and track index
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // clear the pending request code and track index
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * Replaces the refresh item's view with the progress layout; without a menu item yet,
     * refreshWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean deferred = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, com.evnotro.gurisongs.R.layout.refresh_progress);
        } else {
            deferred = true;
        }
        refreshWhenReady = deferred;
    }

    /**
     * Restores the normal refresh icon and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshWhenReady = false;
    }

    // receives the metadata of a live stream
    final class RemoteInfoCallback implements RemoteInfoTask.ResultCallback {
        private final AudioItem item;

        RemoteInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(ItemResult result) {
            // A null result, which follows an error, counts as a failure. The stream's uri is
            // recorded so the next request for it shows the title alone without another fetch.
            if (result instanceof ItemResult) {
                showTrackInfo(item, result);
            } else {
                lastBadHtml = item.uri;
                showTrackInfo(item, ItemResult.empty());
            }
        }
    }

    // receives the metadata of a local or downloadable file
    final class LocalInfoCallback implements InfoCallback {
        private final AudioItem item;

        LocalInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            // Cleared at once so a cancel or instance save arriving before the posted work does
            // not restart the fetch.
            infoTask = null;
            pendingItem = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoAlbum = item.album;
                    trackInfoArtist = item.artist;
                    trackInfoYear = item.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Posted when an asset cannot be opened: closes the spinner and shows the item's title and
     * description without metadata.
     */
    final class PostFailureRunnable implements Runnable {
        private final AudioItem item;

        PostFailureRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            showTrackInfo(item, ItemResult.empty());
        }
    }

    /**
     * Posted when the spinner was shown without an item: closes it and shows an error with OK and
     * Cancel buttons that do nothing further.
     */
    final class NoItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
            showConfirmDialog(getString(com.evnotro.gurisongs.R.string.error_could_not_get_selected_item),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
    }

    /**
     * True only for a non-null uri different from the last failed one, so a null uri never starts
     * a remote fetch.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null && !uri.equals(Audio276262.this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // fills the track info fields from the item and the stream metadata
    private void fillTrackInfo(AudioItem item, ItemResult metadata) {
        String shoutcastInfo;
        // Compared with ==, so the no-metadata branch is taken only for null or for the very
        // object ItemResult.empty() returns.
        if (metadata != null && metadata != ItemResult.empty()) {
            String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + newLine + newLine + metadata.getDescription()
                    : item.title;
            shoutcastInfo = getString(
                    metadata.online != 0 ?
                            com.evnotro.gurisongs.R.string.metadata_status_online :
                            com.evnotro.gurisongs.R.string.metadata_status_offline) +
                    newLine +
                    getString(com.evnotro.gurisongs.R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) +
                    newLine +
                    getString(com.evnotro.gurisongs.R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    newLine +
                    getString(com.evnotro.gurisongs.R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    newLine +
                    getString(com.evnotro.gurisongs.R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = ""; //$NON-NLS-1$
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = ""; //$NON-NLS-1$
        trackInfoAlbum = ""; //$NON-NLS-1$
        trackInfoYear = ""; //$NON-NLS-1$
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then on the UI thread closes the spinner, fills
     * the fields, resets the scroll and shows dialog 2. Every remote success, failure and skipped
     * fetch ends here.
     */
    void showTrackInfo(final AudioItem item, final ItemResult metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    //
                    // Display this on the next dialog command
                    //
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
