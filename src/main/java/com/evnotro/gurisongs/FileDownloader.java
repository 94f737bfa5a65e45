/*
 * Works as a started service. Each start that is not a cancel is queued on a single-thread
 * executor, where download streams the HTTP body into a ".part" file, checks for cancels between
 * reads and renames the file into place on success. The main thread keeps count of unfinished
 * requests: it adds one per start, and each finished request posts back to it to take one off. The
 * service stops itself when the count reaches zero. Cancels are stored per URI with a timestamp in
 * a concurrent map, which the worker reads before and during each download.
 */
package com.evnotro.gurisongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request at a time on a worker thread.
 * It answers by local broadcast FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES as long), DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each answer carries
 * the request's extras. The action CANCEL stops the downloads of FROM_URI asked for up to its
 * TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.evnotro.gurisongs.extra.";
    /**
     * A single thread means requests run one at a time, in the order they arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The time of the last cancel of each URI.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    // Requests not finished; the service stops when none is left.
    private int jobs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.evnotro.gurisongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later cancel for the same URI overwrites the stored timestamp. A cancel without
            // TIMESTAMP stores 0.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            // A start that only cancels adds no request, so with none pending the service is
            // stopped here, since nothing else would stop it.
            if (jobs == 0) {
                stopSelf();
            }
        } else {
            jobs++;
            worker.execute(() -> {
                download(intent);
                // The decrement is posted back to the main thread so jobs is only ever touched
                // there and needs no lock.
                handler.post(() -> {
                    if (--jobs == 0) {
                        stopSelf();
                    }
                });
            });
        }
        // If the process is killed, the service is not restarted, and requests still queued are
        // dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and discards queued requests. Discarded
        // requests never send a reply.
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(Intent job) {
        Long cancel = cancels.get(job.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cancel stored with TIMESTAMP 2000 stops requests stamped 2000 or earlier,
        // while one stamped 2001 still runs. A request with no timestamp counts as 0, so any
        // stored cancel for its URI stops it.
        return cancel != null && cancel >= job.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent reply(String what, Intent job) {
        // Copying every request extra into the reply lets receivers tell which request an answer
        // belongs to.
        Intent reply = new Intent("com.evnotro.gurisongs.FileDownloader.broadcast." + what).putExtras(job);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // The file is written next to TO_PATH and put in its place once complete.
    private void download(Intent job) {
        File target = new File(job.getStringExtra(EXTRA + "TO_PATH"));
        // The target itself is written only by the rename after a complete download, so a failed
        // or cancelled download leaves any earlier target file untouched.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(job)) {
                send(reply("CANCELLED", job));
                return;
            }
            connection = (HttpURLConnection) new URL(job.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or a redirect that was not followed, becomes
            // an ERROR reply through the catch below.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only once the status and content type checks have passed.
            send(reply("DOWNLOADING", job));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Because shown starts at 0, the first chunk read always sends a PROGRESS reply.
                long shown = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(job)) {
                        // The partial file is removed, and the request ends with CANCELLED, not
                        // DOWNLOADED.
                        part.delete();
                        send(reply("CANCELLED", job));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress at most twice a second.
                    if (System.currentTimeMillis() - shown >= 500) {
                        shown = System.currentTimeMillis();
                        send(reply("PROGRESS", job).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send(reply("DOWNLOADED", job));
        } catch (IOException e) {
            part.delete();
            send(reply("ERROR", job).putExtra(EXTRA + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
