/*
 * Starts the app as a device would and prints what it shows. It takes the launcher activity from
 * the package manager, taps its first row and builds the screen that tap starts. It then gives the
 * screen two seconds of looper time, creating and running every service started meanwhile. It
 * asserts nothing, fails only on an exception, and needs port 8089 free.
 */
package com.evnotro.gurisongs;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The host's part of starting the app: launcher, then the first screen; prints what each shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host binds and runs the services the screen asks for, as a device would, and
        // answers on port 8089 for the lists' network tracks with a feed of one episode.
        System.setProperty("robolectric.bindRealServices", "true");
        // Unlike ScreenHarness, this binds the fixed port that the lists name, with no proxy in
        // between.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            // Every path, episode1.mp3 included, gets this same feed.
            byte[] feed = ("<rss><channel><item><title>Episode 1</title>"
                    + "<enclosure url=\"http://localhost:8089/episode1.mp3\"/></item></channel></rss>").getBytes();
            // The length is known in advance, so the response is not chunked; close ends the
            // exchange, since no try block closes the body stream.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launcherClassName()).asSubclass(Activity.class)).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        Shadows.shadowOf(list).performItemClick(0);
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // 100 rounds of 20 ms looper time give the screen two seconds; the 10 ms real sleeps let
        // its background threads run.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent started; (started = Shadows.shadowOf(launcher.getApplication()).getNextStartedService()) != null; ) {
                // Each start builds a fresh instance with start id 1; nothing here reuses or
                // destroys it.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            Thread.sleep(10);
        }
        // Stopped before printing, so the printed views show the state reached within the rounds.
        server.stop(0);
        System.out.println("Screen: " + screen.getTitle());
        print(screen.findViewById(android.R.id.content), "  ");
    }

    private static String launcherClassName() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.evnotro.gurisongs");
        // The first activity in this package that answers MAIN with the LAUNCHER category; if
        // there is none, get(0) throws IndexOutOfBoundsException.
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
    }

    private static void print(View view, String indent) {
        // Only non-empty TextViews print; the tree is walked depth first, with the same indent at
        // every level.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
