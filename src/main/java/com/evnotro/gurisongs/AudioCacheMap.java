/*
 * Holds the cache records of the tracks in insertion order and stores them in a plain binary file.
 * Writers go through record, which makes a missing record on first write. Readers go through
 * getItem, which returns CacheItem.empty() for an unknown key and adds nothing. save writes a
 * count, then for each record its key, status name, pinned flag, path and progress; load reads the
 * same sequence back. setStatus also tells statusListener, outside the map's lock.
 */
package com.evnotro.gurisongs;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of the tracks, keyed by track URI: status, downloaded flag, local path and
 * progress. A cache file holds one map (save and load). Every setStatus is passed to
 * statusListener. The service, the screens' sync task and the saver threads all use a map, so
 * its records are reached under its lock.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public ServiceHandle.StatusListener statusListener;
    public CacheDeleteCallback deleteCallback;
    /**
     * Insertion order is kept, so save writes records in the order they were first made and load
     * recreates that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // The record of key, made when there is none.
    private synchronized CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // fileName holds the key, which save writes back as the record's key.
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() without adding a record, so contains stays false
        // for it.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        record(key).status = status;
        // The listener is read once into a local, so a concurrent change of statusListener between
        // the null check and the call cannot lead to calling null.
        ServiceHandle.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded) {
        // The downloaded flag is stored as pinned, which isCached reads back.
        record(key).pinned = downloaded;
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        record(key).path = path;
    }

    // One file a track, named after the URI's hash and its last path segment.
    public String createPath(String key) {
        // getLastPathSegment decodes escapes, and the replace turns anything but letters, digits,
        // underscore, dot and hyphen into an underscore. For example, a key ending in
        // /my%20song.mp3 gives the hex of key.hashCode() followed by -my_song.mp3. A key with no
        // path gives the hex followed by a bare hyphen.
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null ? "" : name).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    // The downloads folder in the app's cache directory.
    public String getDirectory() {
        // Needs NetworkUtils.context set before the first call, since it is dereferenced here.
        return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    // The records of other win over those of this map.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // other's lock is held too while its records are copied. putAll copies references, so both
        // maps then share the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    // Writes a new file next to the old one and then puts it in its place.
    synchronized void save(File file) throws IOException {
        // A write that fails part-way throws before the rename, so the previous file is left
        // untouched.
        File part = new File(file.getPath() + ".part");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(part)))) {
            // Every record must have a non-null fileName, status and path here, as writeUTF and
            // name() throw on null. Each string is limited to 65535 encoded bytes.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        }
        // renameTo reports failure with false rather than an exception, so it is turned into an
        // IOException and callers answer ERROR; the .part file then stays behind.
        if (!part.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    // A damaged file gives an IOException or, for an unknown status, IllegalArgumentException.
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A count of 0 or less gives an empty map. A file cut short ends in EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                // Going through record means a key found twice in the file fills one record, and
                // the later fields win.
                CacheItem item = map.record(in.readUTF());
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.path = in.readUTF();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
