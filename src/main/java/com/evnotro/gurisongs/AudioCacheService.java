/*
 * Keeps an Android service's record of cached audio downloads, one map per cache file keyed by
 * source URI, and hands the real work to other services: a downloader, a saver, a loader and an
 * updater. Callers either bind through ServiceHandle or send action intents to onStartCommand.
 * Both routes lead to download, deleteCached, loadFile or startSaver, and the replies come back on
 * the local broadcast manager. The current map and its file name sit in cacheMap and
 * currentFilename, and a static name-to-map registry is shared by every instance. Started
 * downloads are counted in activeDownloads and pendingDownloads. While any are counted the service
 * stays in the foreground; when the count reaches zero it saves unsaved changes and leaves the
 * foreground. Status changes, loads, saves, deletions and errors are passed on as AudioCache local
 * broadcasts.
 */
package com.evnotro.gurisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"SameParameterValue", "WeakerAccess", "RedundantSuppression", "unused"})
public class AudioCacheService extends Service implements ServiceHandle {
    // Local broadcast manager used for every broadcast this service sends and every receiver it
    // registers. It is set in onCreate, so the broadcast helpers and the status listener rely on
    // onCreate having run first.
    LocalBroadcastManager broadcastManager;
    // Name of the cache file that cacheMap belongs to. Empty means no file has been chosen yet,
    // and selectFile then merges the unnamed entries into the first file picked instead of saving
    // them. Download intents are tagged with this name so their replies can be matched to the map
    // they were made for.
    private String currentFilename = "";
    // Name of the save now in flight, or empty. startSaver drops a second save of the same name
    // until a SAVED, CANCELLED or ERROR reply for that name clears it. Saver replies for any other
    // name are ignored.
    private String saveFilename;
    // Name of the load started by loadFile, or empty. It stops the same file from being loaded
    // twice at once and lets the loader receiver ignore replies it did not ask for. Loads started
    // by preload do not set it.
    private String loaderFilename;
    // Source URIs with a download in progress, held in an ArraySet so each URI appears once. The
    // field is set back to null whenever the set empties, so every reader checks for null first.
    private Set<String> pendingDownloads;
    // Number of downloads started by download() that have not yet finished, been cancelled or
    // failed. Each reply that releases a pending URI decrements it. The value is clamped at zero,
    // and reaching zero starts a save of unsaved changes and takes the service out of the
    // foreground.
    private int activeDownloads;
    // Wall-clock times compared by hasUnsavedChanges. lastChangeTime moves on each status change
    // and each load; lastSaveTime moves when the saver reports SAVED for the save in flight. Both
    // start at zero, so a fresh service has nothing to save.
    private long lastSaveTime;
    private long lastChangeTime;
    // A file to load once the save in flight replies. Each saver reply loads it and clears it, and
    // loadFile also clears it when that name is loaded directly.
    private String nextFilename = "";
    // Optional outside listener; internalStatusListener forwards each status change to it after
    // broadcasting.
    private ServiceHandle.StatusListener statusListener;
    // Built once and reused, so the notification shown by startForeground and the later progress
    // updates share one builder.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Registry of maps by cache file name. Being static, it is shared by every instance in the
    // process and outlives a destroyed service. putCacheMap creates it lazily. A ConcurrentHashMap
    // accepts no null keys or values, which is why putCacheMap removes the entry instead of
    // storing a null map.
    private static Map<String, AudioCacheMap> cacheMaps;
    // Callback for deletions made by the map itself.
    // Success is broadcast as DELETED; failure is broadcast as ERROR with a message naming the
    // path.
    private AudioCacheMap.CacheDeleteCallback cacheListener = (fromUri, path, success) -> {
        if (success) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    // Map for the current file. It starts as an empty map that already has the delete callback.
    // onCreate keeps it unless it is null or the shared EMPTY map, and then attaches the status
    // listener.
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    // Stamps lastChangeTime before anything else, so every item status change counts as unsaved
    // for hasUnsavedChanges. It then broadcasts STATUS_CHANGE with the status enum name and the
    // key, and last calls the outside listener if one is set.
    private ServiceHandle.StatusListener internalStatusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.STATUS_CHANGE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.STATUS", status.name());
        local.putExtra("com.evnotro.gurisongs.extra.FILE", file);
        broadcastManager.sendBroadcast(local);
        if (statusListener != null) {
            statusListener.onStatusChanged(file, status);
        }
    };

    // Registers a map under a file name, or removes that name when the map is null; null or empty
    // names are ignored. For example, putCacheMap("songs", map) stores map, and a later
    // putCacheMap("songs", null) drops the entry. The registry is created on the first call that
    // has a usable name.
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Returns null for a null or empty name, before any map has been registered, or when nothing
    // is registered under the name.
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // Starts a save of the current map under the current name only when a change is newer than the
    // last save. startSaver still skips it when no file is current or the same save is already
    // running.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    // Records in the private preferences file that a cache file is gone, under the key notfound_
    // followed by its name. preload reads the same key and starts no loader for a name that
    // carries the flag. Null or empty names write nothing.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // The map is put in the static registry under the name before the saver starts, because the
    // intent carries only the name. saveFilename is set at the same time, so a repeat request for
    // that name is dropped until the saver replies. ContextCompat starts the saver as a foreground
    // service on Android O and later, and as a plain started service before that.
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saveFilename)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            save.putExtra("com.evnotro.gurisongs.extra.FILENAME", filename);
            saveFilename = filename;
            ContextCompat.startForegroundService(this, save);
        }
    }

    // Makes filename the current file. If no map is registered under the name, a fresh empty map
    // becomes current, is registered, and a load of the file is started; when the loader reports
    // LOADED for this name, the method runs again and finds a registered map. If a map is already
    // registered, it is wired to this service's callbacks. When merge is set, the entries of the
    // previous current map are merged into it. The merge flag has no effect in the first case.
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cache = new AudioCacheMap(cacheListener);
            cacheMap = cache;
            cache.statusListener = internalStatusListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            cache.deleteCallback = cacheListener;
            cache.statusListener = internalStatusListener;
            if (merge) {
                if (cacheMap != null && cache != cacheMap) {
                    cache.mergeFrom(cacheMap);
                }
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    // A change is unsaved only when it happened after the last reported save; equal times, as at
    // start-up, mean there is nothing to save.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // The first call creates the builder on the audio_cache channel, which onCreate registers on
    // Android O and later. Later calls return the same builder, so a content text or progress set
    // earlier stays until a caller overwrites it.
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves the current map under newfile, which need not be the current file name; selectFile
    // passes the old name just before it switches.
    private void saveCache(String newfile) {
        startSaver(newfile, cacheMap);
    }

    // Adding a URI that is already pending changes nothing, since the set holds it once. The
    // download count is kept separately in activeDownloads.
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // Generic error broadcast: FILE is empty and no ERROR_MESSAGE extra is set, unlike
    // broadcastFileError.
    void broadcastFailure() {
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.FILE", "");
        broadcastManager.sendBroadcast(local);
    }

    // Starts the loader for a file unless that same file is already being loaded; null or empty
    // names do nothing. loaderFilename stays set until the loader replies for that name, so a
    // second call with the same name before then is dropped. If the name was queued in
    // nextFilename, the queue is cleared because the load is now running.
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFilename)) {
                Intent local = new Intent(this, AudioCacheLoader.class);
                local.putExtra("com.evnotro.gurisongs.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(local);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    // Tells listeners that fromUri is now stored at destPath.
    void broadcastDownloaded(String fromUri, String destPath) {
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.FROM_URI", fromUri);
        local.putExtra("com.evnotro.gurisongs.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(local);
    }

    // Error broadcast for one key, carrying a message for the user.
    void broadcastFileError(String fromUri, String message) {
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE", message);
        local.putExtra("com.evnotro.gurisongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(local);
    }

    // Returns false for a null URI or when nothing is pending, since the set is null whenever it
    // is empty.
    boolean isPending(String fromUri) {
        //noinspection RedundantIfStatement
        if (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri)) {
            return true;
        }
        return false;
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.FROM_URI", fromUri);
        local.putExtra("com.evnotro.gurisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(local);
    }

    void broadcastLoaded(String filename) {
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }

    // Used for both a cancelled load and a cancelled save; the file name tells them apart.
    void broadcastCancelled(String filename) {
        Intent local = new Intent();
        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.evnotro.gurisongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }

    // These three setters forward to the current map and do nothing once onDestroy has cleared it.
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setStatus(String file, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    public void setDownloaded(String file, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(file, cached);
        }
    }

    // Loads another cache file so its entries can be folded into the current one. The loader
    // intent carries MERGE_AND_DELETE, and loaderFilename is not set, so this can run alongside a
    // loadFile. Names flagged not found, and the current name, are skipped. Example: with current
    // file songs, preload("old") starts a load of old. On LOADED, the receiver merges the current
    // entries into the map of old, makes that map current under songs, deletes the file old and
    // flags it, so a later preload("old") does nothing.
    public void preload(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent local = new Intent(this, AudioCacheLoader.class);
                    local.putExtra("com.evnotro.gurisongs.extra.FILENAME", filename);
                    local.putExtra("com.evnotro.gurisongs.extra.MERGE_AND_DELETE", true);
                    startService(local);
                }
            }
        }
    }

    // Three cases. With no map, the file simply becomes current. With a named current file, the
    // current map is registered and saved under its old name before switching, so the switch loses
    // nothing. With an unnamed current file, the map's entries are merged into the new file's map
    // instead. Example: current songs, selectFile("live") saves songs and then loads or reuses
    // live. Selecting the file that is already current does nothing.
    public void selectFile(String newfile) {
        if (newfile.length() > 0) {
            if (cacheMap == null) {
                setCurrentFile(newfile, false);
            } else if (!newfile.equals(currentFilename)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    setCurrentFile(newfile, false);
                } else {
                    setCurrentFile(newfile, true);
                }
            }
        }
    }

    // Returns true when the URI is already pending, when it is already in the cache with its file
    // present, or when a download was started. It returns false when there is no map, the URI is
    // null or empty, or the network is unavailable for a URI that needs downloading. Each started
    // download raises activeDownloads once and is released later by one DOWNLOADED, CANCELLED or
    // ERROR reply, or by the updater's reply for files that are no longer current.
    public boolean download(String fromUri, boolean replace, boolean autoplay, PendingIntent playIntent) {
        boolean result = false;
        // A URI that is already pending counts as success, without starting another download or
        // counting it again.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // Unless replace is set, an entry marked as cached whose file still exists is
                // reported as ALREADY_IN_CACHE and set to READY, without using the network.
                if (!replace && cacheMap.isCached(fromUri)) {
                    String cachePath = cacheMap.getPath(fromUri);
                    File cachedFile = new File(cachePath);
                    if (cachedFile.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent local = new Intent();
                        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.evnotro.gurisongs.extra.FROM_URI", fromUri);
                        local.putExtra("com.evnotro.gurisongs.extra.TO_PATH", cachePath);
                        broadcastManager.sendBroadcast(local);
                        result = true;
                    }
                }
                // A cached entry whose file is missing is downloaded again
                if (!result && NetworkUtils.isAvailable()) {
                    // Queues the key, makes sure the cache directory exists, and gives the key a
                    // new path before the downloader is told where to write. The path is read back
                    // from the map, so the intent carries exactly what was stored.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    File parent = new File(cacheMap.getDirectory());
                    parent.mkdirs();
                    String toPath = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.evnotro.gurisongs.extra.FROM_URI", fromUri);
                    download.putExtra("com.evnotro.gurisongs.extra.TO_PATH", cacheMap.getPath(fromUri));
                    download.putExtra("com.evnotro.gurisongs.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that is current now. The receiver compares
                    // this tag with currentFilename when replies arrive and sends replies for a
                    // file that is no longer current to the updater.
                    download.putExtra("com.evnotro.gurisongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    download.putExtra("com.evnotro.gurisongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        download.putExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    download.putExtra("com.evnotro.gurisongs.extra.OVERWRITE", false);
                    ArrayList<String> badTypes = new ArrayList<>();
                    badTypes.add("text/html");
                    download.putStringArrayListExtra(
                            "com.evnotro.gurisongs.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    Notification notification = buildNotification().setContentText("").build();
                    // The count is raised and the service enters the foreground before the
                    // downloader starts, so even a fast reply finds the count already raised.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(download);
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    // Plain download: keeps an existing cached file, with no autoplay and no play intent.
    public boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // Sends a cancel only for a key the current map has as QUEUED or DOWNLOADING; anything else is
    // ignored. The pending set and the count are not touched here; they change when the downloader
    // answers with CANCELLED.
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
                    if (status == CacheItem.CacheStatus.QUEUED ||
                            status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancel = new Intent("com.evnotro.gurisongs.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                        cancel.putExtra("com.evnotro.gurisongs.extra.FROM_URI", fromUri);
                        cancel.putExtra("com.evnotro.gurisongs.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        cancel.putExtra("com.evnotro.gurisongs.extra.AUDIO_CACHE_FILENAME",
                                currentFilename);
                        startService(cancel);
                    }
                }
            }
        }
    }

    // Returns true whenever the key is cached, even when the path is empty or the deletion is
    // still running; the result of an actual deletion arrives as DELETED or ERROR. Returns false
    // with no map, an empty key, or an entry that is not cached.
    public boolean deleteCached(final String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                        if (cacheMap.isCached(fromUri)) {
                            final String path = cacheMap.getPath(fromUri);
                            if (path != null) {
                                if (path.length() > 0) {
                                    File existing = new File(path);
                                    if (existing.exists()) {
                                        // The callback runs after the background deletion and
                                        // reads the cacheMap field at that time, so it updates
                                        // whichever map is current then. On success the entry
                                        // stays tracked but is marked not downloaded and READY.
                                        FileDeleteTask.FileDeleteCallback callback = success -> {
                                            if (success) {
                                                //noinspection ConstantConditions
                                                cacheMap.setDownloaded(fromUri, false);
                                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                                broadcastDeleted(fromUri, path);
                                            } else {
                                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        };
                                        new FileDeleteTask(callback).execute(path);
                                    } else {
                                        // A cached entry whose file is already gone is reset the
                                        // same way at once, and nothing is broadcast.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    }
                                }
                            }
                            result = true;
                    }
                }
            }
        }
        return result;
    }

    // With no map, an empty item is returned instead of null.
    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    public CacheItem getItem(String fromUri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    // Without a map, a key is reported as untracked; isCached and getCachePath below likewise
    // return false and an empty path.
    public boolean isTracked(String fromUri) {
        boolean result;
        if (cacheMap != null) {
            result = cacheMap.contains(fromUri);
        } else {
            result = false;
        }
        return result;
    }

    public boolean isCached(String fromUri) {
        boolean result;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        } else {
            result = false;
        }
        return result;
    }

    public String getCachePath(String fromUri) {
        String result;
        if (cacheMap != null) {
            result = cacheMap.getPath(fromUri);
        } else {
            result = "";
        }
        return result;
    }

    // Each bind gets a new binder that wraps this service.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // broadcastManager is set first because every later step and every receiver uses it. On
    // Android O and later, the low-importance audio_cache channel is created before any
    // startForeground can refer to it. Then the current map gets the status listener, and one
    // receiver is registered for each helper service: downloader, saver, loader and updater.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkUtils.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map left from earlier is kept; only a missing map or the shared EMPTY map is replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is registered once, guarded by its field, and listens only for the actions
        // of the service it follows. onDestroy unregisters all four and sets the fields back to
        // null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.evnotro.gurisongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evnotro.gurisongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evnotro.gurisongs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evnotro.gurisongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evnotro.gurisongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.evnotro.gurisongs.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.evnotro.gurisongs.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.evnotro.gurisongs.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // A fresh service has no save and no load in flight.
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evnotro.gurisongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evnotro.gurisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evnotro.gurisongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evnotro.gurisongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evnotro.gurisongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evnotro.gurisongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evnotro.gurisongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // The receivers are unregistered first, so no reply can touch the state while it is torn down.
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save starts after the saver receiver is gone, so its reply is not seen here. The
        // map stays reachable through the static registry, where startSaver puts it.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the callbacks stops a map kept in the registry from calling back into this
            // destroyed service; the null cacheMap then makes the public setters and lookups fall
            // back to their empty results.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
    // SAVE_CACHE and LOAD_CACHE fall back to the current file when FILENAME is missing or empty.
    // DOWNLOAD and DELETE pass their extras to download and deleteCached.
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evnotro.gurisongs.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.evnotro.gurisongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last save;
            // without it, the save always runs. Example: no FILENAME, current file songs,
            // lastChangeTime 2000 and lastSaveTime 1000, so songs is saved.
            boolean onlyifChanged = intent.getBooleanExtra(
                    "com.evnotro.gurisongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evnotro.gurisongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            loadFile(filename);
        } else if (action.equals("com.evnotro.gurisongs.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.evnotro.gurisongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
            // Missing extras fall back to no replace, no autoplay and no play intent.
            boolean replace = intent.getBooleanExtra("com.evnotro.gurisongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                    intent.getParcelableExtra("com.evnotro.gurisongs.extra.AUTOPLAY_INTENT");
            download(fromUri, replace, autoplay, playIntent);
        } else if (action.equals("com.evnotro.gurisongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY: after the process is killed, the system recreates the service only if
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    // Returning true makes the system call onRebind when clients bind again after all of them had
    // unbound.
    @Override
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Follows the downloader's replies. A reply changes the current map when its cache file tag
    // equals currentFilename, or when the current map already tracks the URI. Foreground and count
    // bookkeeping happen only for replies that are current or whose URI is pending here.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.evnotro.gurisongs.extra.AUDIO_CACHE_FILENAME");
            // A reply is current only when its tag equals the current name; a null tag, or one
            // left from before a selectFile, is not current.
            boolean isCurrent = file != null && file.equals(currentFilename);
            if ("com.evnotro.gurisongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String destPath = intent.getStringExtra("com.evnotro.gurisongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // DOWNLOADING adds the URI to the pending set but leaves the count alone,
                    // since download() already counted the downloads this service started.
                    addPendingDownload(fromUri);
                    Intent local = new Intent();
                    local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.DOWNLOADING");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.evnotro.gurisongs.extra.FROM_URI", fromUri);
                    local.putExtra("com.evnotro.gurisongs.extra.TO_PATH", destPath);
                    broadcastManager.sendBroadcast(local);
                }
            }
            if ("com.evnotro.gurisongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String destPath = intent.getStringExtra("com.evnotro.gurisongs.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // When autoplay was asked for, the play intent is fired; if its owner has
                        // cancelled it, the reply is handled as usual.
                        if (intent.getBooleanExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra(
                                    "com.evnotro.gurisongs.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // wasPending is read before the URI leaves the set. Example: two downloads
                        // give a count of 2. The first DOWNLOADED reply brings it to 1 and keeps
                        // the foreground; the second brings it to 0, saves if anything changed,
                        // and removes the notification.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater
                    if (!isCurrent) {
                        String destPath = intent.getStringExtra("com.evnotro.gurisongs.extra.TO_PATH");
                        if (file != null && !file.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                destPath != null && !destPath.isEmpty()) {
                            // The update intent carries all of the downloader's extras, including
                            // any autoplay flag and play intent, with the cache file name, key and
                            // path written over them.
                            Intent update = new Intent("com.evnotro.gurisongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.evnotro.gurisongs.extra.AUDIO_CACHE_FILENAME", file);
                            update.putExtra("com.evnotro.gurisongs.extra.KEY", fromUri);
                            update.putExtra("com.evnotro.gurisongs.extra.PATH", destPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            if ("com.evnotro.gurisongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isCurrent || cacheMap.contains(fromUri)) {
                            long progressBytes = intent.getLongExtra(
                                    "com.evnotro.gurisongs.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra(
                                    "com.evnotro.gurisongs.extra.TOTAL_BYTES", 0);
                            String message = "";
                            String destPath = intent.getStringExtra("com.evnotro.gurisongs.extra.TO_PATH");
                            if (destPath != null) {
                                // Only the last path segment is shown, so cache/abc.mp3 becomes
                                // abc.mp3. A backslash is tried only when there is no slash, and a
                                // path with neither is shown whole.
                                int separator = destPath.lastIndexOf('/');
                                if (separator < 0) {
                                    separator = destPath.lastIndexOf('\\');
                                }
                                if (separator >= 0) {
                                    destPath = destPath.substring(separator + 1);
                                }
                                message = destPath;
                            }
                            Notification notification =
                                    buildNotification()
                                            .setContentText(message)
                                            .setProgress((int) totalBytes, (int) progressBytes, false)
                                            .build();
                            // Using the same id as startForeground updates the foreground
                            // notification instead of adding a second one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            if ("com.evnotro.gurisongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The status is set only in a map that is current for the reply or already
                        // tracks the key.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // A download asked for under a cache file that is no longer current still
                    // leaves the pending set and the count.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.evnotro.gurisongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.gurisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.evnotro.gurisongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // When the downloader sends no message, the generic broadcastFailure
                            // is sent instead.
                            broadcastFileError(fromUri, errorMessage);
                        } else {
                            broadcastFailure();
                        }
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Follows the saver's replies, and only those for the save in flight. SAVED alone moves
    // lastSaveTime and is passed on as an AudioCache SAVED broadcast. CANCELLED and ERROR are
    // passed on as CANCELLED and a generic failure.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(saveFilename)) {
                        // lastSaveTime becomes the time of the reply, so hasUnsavedChanges turns
                        // false until the next change.
                        lastSaveTime = System.currentTimeMillis();
                        Intent local = new Intent();
                        local.setAction("com.evnotro.gurisongs.AudioCache.broadcast.SAVED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.evnotro.gurisongs.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(local);
                        // Each of the three replies clears saveFilename, freeing the name for the
                        // next save, and then loads any file queued in nextFilename.
                        saveFilename = "";
                        if (nextFilename != null) {
                            if (nextFilename.length() > 0) {
                                loadFile(nextFilename);
                                nextFilename = "";
                            }
                        }
                    }
                }
            }
            if ("com.evnotro.gurisongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(saveFilename)) {
                        broadcastCancelled(filename);
                        saveFilename = "";
                        if (nextFilename != null) {
                            if (nextFilename.length() > 0) {
                                loadFile(nextFilename);
                                nextFilename = "";
                            }
                        }
                    }
                }
            }
            if ("com.evnotro.gurisongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(saveFilename)) {
                        broadcastFailure();
                        saveFilename = "";
                        if (nextFilename != null) {
                            if (nextFilename.length() > 0) {
                                loadFile(nextFilename);
                                nextFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    // Follows the loader's replies in two modes. Replies flagged MERGE_AND_DELETE come from
    // preload and fold an old cache file into the current one. Other replies come from loadFile
    // and install the loaded map for the current name, or report failure when they match
    // loaderFilename.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        boolean mergeAndDelete =
                                intent.getBooleanExtra("com.evnotro.gurisongs.extra.MERGE_AND_DELETE", false);
                        // Merge mode acts only on a name other than the current file that has a
                        // map in the registry; the map of the loaded name takes in the current
                        // entries.
                        if (mergeAndDelete) {
                            boolean deleted = false;
                            if (filename != null) {
                                if (filename.length() > 0 && !filename.equals(currentFilename)) {
                                    AudioCacheMap cache = getCacheMap(filename);
                                    if (cache != null) {
                                        if (cache != null) {
                                            cache.deleteCallback = cacheListener;
                                            cache.statusListener = internalStatusListener;
                                            // The loaded map takes in the entries of the current
                                            // map and then becomes the current map, keeping the
                                            // current name.
                                            if (cache != cacheMap) {
                                                if (cacheMap != null) {
                                                    cache.mergeFrom(cacheMap);
                                                }
                                            }
                                            cacheMap = cache;
                                            // Registers the merged map under the current name, so
                                            // lookups and later saves of that name use the
                                            // combined entries.
                                            putCacheMap(currentFilename, cacheMap);
                                        }
                                        // The old file lives in the app's private files directory.
                                        // It is deleted in the background and flagged not found,
                                        // and its name leaves the registry, so neither preload nor
                                        // getCacheMap comes back to it.
                                        File oldFile = getFileStreamPath(filename);
                                        final String path = oldFile.getAbsolutePath();
                                        if (oldFile.exists()) {
                                            // The outcome of the deletion is not used
                                            FileDeleteTask.FileDeleteCallback callback = success -> {
                                            };
                                            new FileDeleteTask(callback).execute(path);
                                        }
                                        markNotFound(AudioCacheService.this, filename);
                                        if (filename != null) {
                                            if (filename.length() > 0) {
                                                if (cacheMaps != null) {
                                                    cacheMaps.remove(filename);
                                                }
                                            }
                                        }
                                        deleted = true;
                                    }
                                }
                            }
                            // Only a completed merge counts as a change. The new lastChangeTime
                            // makes the merged map unsaved, so the next saveIfChanged starts a
                            // save of it.
                            if (deleted) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else if (filename.equals(currentFilename)) {
                            // Runs setCurrentFile again with merge on. If the registry now holds a
                            // different map under the current name, the entries gathered meanwhile
                            // in the old current map are merged into it before it becomes current.
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            }
            // A cancelled load is passed on only when it is the load this service is waiting for.
            if ("com.evnotro.gurisongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            // A missing file during a merge load is only flagged, so preload will not try it
            // again. For a plain load it becomes a generic failure, but only when it is the load
            // in flight.
            if ("com.evnotro.gurisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.evnotro.gurisongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastFailure();
                        loaderFilename = "";
                    }
                }
            }
            // Errors from merge loads are dropped; for a plain load in flight a generic failure is
            // broadcast and the load name is freed.
            if ("com.evnotro.gurisongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.gurisongs.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.evnotro.gurisongs.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastFailure();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    // Follows the updater, which records downloads made for a cache file that is not current.
    // SAVED fires any play intent and always announces the download. When the key is still pending
    // here, SAVED, CANCELLED and ERROR also release it and lower the count.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.gurisongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evnotro.gurisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evnotro.gurisongs.extra.PATH");
                    if (intent.getBooleanExtra("com.evnotro.gurisongs.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra(
                                "com.evnotro.gurisongs.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending key is released and counted down exactly as in the downloader
                    // receiver, so the last one to finish saves and leaves the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending here, for example one already released by the
                        // downloader receiver, is still announced but leaves the count alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evnotro.gurisongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only release the pending key and the count;
                // no broadcast is sent for them.
                String key = intent.getStringExtra("com.evnotro.gurisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evnotro.gurisongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evnotro.gurisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
