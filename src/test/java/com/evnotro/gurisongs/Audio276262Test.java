/*
 * Opens the Audio276262 screen from launcher row 3 and asks twice for a live stream's track info.
 * Meanwhile the overridden page() answers the stream's "/7.html" with a body-less page and counts
 * each request. Each round checks that the info dialog shows the item's title with nothing added,
 * hides the statistics view and shows the description. The counter staying at 1 shows the second
 * round did not fetch the page again.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio276262's own track-info path, which AudioScreenTest's shared jobs do not take: a live stream
 * whose statistics page is no statistics list. The screen is opened from the launcher through
 * ScreenHarness.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276262Test extends ScreenHarness {

    private final AtomicInteger statisticsAsked = new AtomicInteger();

    public Audio276262Test() {
        super("Audio276262", 3);
    }

    /** For the live stream a "/7.html" page without a body. */
    @Override
    protected String page(String path) {
        // Every other path still gets ScreenHarness's own page.
        if (path.endsWith("/7.html")) {
            statisticsAsked.incrementAndGet();
            return "<html>Server busy</html>";
        }
        return super.page(path);
    }

    @Test
    public void liveStreamWithoutStatisticsShowsItsTitleAloneAndIsNotAskedAgain() {
        open();
        assertEquals(Audio276262.class, screen.getClass());
        int live = live();
        // Two rounds are needed: only the second can show that the page is not requested again.
        for (int time = 1; time <= 2; time++) {
            choose(live, 6);
            // Unlike a stream with statistics, no "\n\n" line is appended to the title.
            assertEquals(item(live).title, awaitTrackInfo().getText().toString());
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(item(live).description, dialogText(R.id.description_text));
            // Asked once: the failed stream is remembered.
            assertEquals(1, statisticsAsked.get());
            press(DialogInterface.BUTTON_POSITIVE);
            // A device prepares a managed dialog on every show, Robolectric only when it creates it.
            screen.removeDialog(2);
        }
    }
}
