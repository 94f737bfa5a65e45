/*
 * Fetches the SHOUTcast 7.html page in the background and turns it into an ItemResult.
 * doInBackground builds the page URL from the stream's protocol, host and port, reads the body and
 * splits it. It records failures in the error field instead of throwing. onPostExecute then
 * reports that code and the result to the callback. url and error are set during one run and read
 * by its onPostExecute.
 */
package com.evnotro.gurisongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its SHOUTcast server: the page "/7.html" beside the
 * stream, whose body is the list "current,status,peak,max,unique,bitrate,songtitle".
 */
class RemoteInfoTask extends TrackInfoTask<String, ItemResult> {

    /**
     * When the page cannot be used, onError comes first; onResult always follows, with null after
     * an error.
     */
    interface ResultCallback {
        void onResult(ItemResult result);

        /**
         * html: the stream url whose 7.html failed, the value the screens keep as lastBadHtml.
         * code: -1 the page has no body, so it is no statistics page; -2 the page could not be
         * read (no answer, an HTTP error); -3 the body is not the seven-field list. -1 and -3 stay
         * so for that stream, -2 may pass.
         */
        default void onError(String html, int code) {
        }
    }

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultCallback callback;
    private String url;
    private int error;

    RemoteInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        // Only the first url is used.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends its pages to browsers only; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -2;
            return null;
        }
        // The non-greedy DOTALL pattern finds the first body, even across line breaks.
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            error = -1;
            return null;
        }
        // The song title is last and may hold commas itself.
        String[] fields = body.group(1).trim().split(",", 7);
        try {
            if (fields.length == 7) {
                // ItemResult takes the fields in this order: status, current, unique, peak, max,
                // bitrate, title.
                return new ItemResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException e) {
            // not the list either
        }
        error = -3;
        return null;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // error stays 0 on success, so only failed runs call onError.
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // The bytes are decoded only once all of them are in, so a multi-byte character split
            // across two reads stays intact.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
