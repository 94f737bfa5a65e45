/*
 * Checks the three track info tasks against fixed inputs. RemoteInfoTask reads a stream server's
 * statistics page from a local server, and AssetInfoTask and FileMetadataTask read tags primed
 * into the shadow MediaMetadataRetriever. Each callback appends what it gets to calls. finish
 * waits for the task and then runs the main looper, so those callbacks happen before the
 * assertions.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Read on each request, so a test can change the page between tasks on the same server.
     */
    private String page;
    /**
     * Callback arguments in the order they arrive, shared by every callback.
     */
    private final List<Object> calls = new ArrayList<>();

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so the task must turn the stream URL it is given into that
        // page's address.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL is the stream's, ending in /;stream.mp3, not the page's.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get waits for the background work and throws TimeoutException after 10 seconds; the
        // callbacks still wait in the main looper, which the next line runs.
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private RemoteInfoTask remote() {
        return new RemoteInfoTask(new RemoteInfoTask.ResultCallback() {
            @Override
            public void onResult(ItemResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String html, int code) {
                // An error records two entries: the page text or URL it was given, then the code.
                calls.add(html);
                calls.add(code);
            }
        });
    }

    @Test
    public void liveStreamStatisticsComeFromTheServersPage() throws Exception {
        // The fields read in order as 12 listeners, 1 online, peak 40, max 100, 9 unique and
        // bitrate 128. The rest, commas included, is the description, and the upper-case BODY must
        // be found as well.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>12,1,40,100,9,128,Band - Song, live</BODY></html>";
        RemoteInfoTask task = remote();
        task.execute(serve());
        finish(task);

        // A good page gives onResult alone and never onError.
        assertEquals(1, calls.size());
        ItemResult result = (ItemResult) calls.get(0);
        assertEquals(1, result.online);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getDescription());
    }

    @Test
    public void brokenPageOrNoServerGivesTheErrorThenNoResult() throws Exception {
        String url = serve();
        // A page with no body gives -1; fewer than seven fields, or a field that is not a number,
        // gives -3.
        String[][] cases = {{"<html>Not found</html>", "-1"}, {"<body>12,1,40</body>", "-3"},
                {"<body>x,1,40,100,9,128,Song</body>", "-3"}};
        for (String[] c : cases) {
            page = c[0];
            calls.clear();
            RemoteInfoTask task = remote();
            task.execute(url);
            finish(task);
            // Each failure records the URL and code through onError, then a null through onResult;
            // the page text serves as the assertion message.
            assertEquals(c[0], Arrays.asList(url, Integer.valueOf(c[1]), null), calls);
        }

        // With the server gone the connection fails, which gives -2.
        server.stop(0);
        server = null;
        calls.clear();
        RemoteInfoTask task = remote();
        task.execute(url);
        finish(task);
        assertEquals(Arrays.asList(url, -2, null), calls);
    }

    private InfoCallback collect() {
        return info -> calls.add(info);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // An empty file is enough, since the tags come from the shadow and not from the bytes.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The shadow looks tags up by data source, so this must equal the one the task builds from
        // the descriptor, with offset 0 and length 0.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetInfoTask task = new AssetInfoTask(collect());
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void fileTagsAreReadByUrlAndAnUnreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // The tags are keyed by the URL string itself, so they are found only if the task hands
        // the retriever that exact string.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String cached = "/cache/song.mp3";
        // Any read of this path throws, and the task then reports null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached),
                new IllegalArgumentException("not an audio file"));

        FileMetadataTask task = new FileMetadataTask(collect());
        task.execute(url);
        finish(task);
        task = new FileMetadataTask(collect());
        task.execute(cached);
        finish(task);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        // No album was primed, so it stays null.
        assertNull(info.album);
        assertEquals("2001", info.year);
        // The second task's null comes after the first task's info, since finish runs the two
        // tasks one after the other.
        assertNull(calls.get(1));
    }
}
