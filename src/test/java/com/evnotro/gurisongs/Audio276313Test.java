/*
 * Covers Audio276313's track-info failures, with ScreenHarness opening the screen from launcher
 * row 4. One test makes an asset and a remote file unreadable and checks that each ends with a
 * toast and with neither dialog left. The other lets the live stream's statistics page fail and
 * checks that the info dialog still opens with the title while the page is fetched only once.
 * page() serves that page and counts its requests in asked.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio276313's own track-info mends, from the launcher through ScreenHarness: a track whose info
 * cannot be had closes the "getting track info" dialog (3) with a message, and a live stream whose
 * server gives no statistics is not asked again. The jobs it shares with the other screens are in
 * AudioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276313Test extends ScreenHarness {

    /**
     * The menu entry id for track info, and the ids of the info and progress dialogs.
     */
    private static final int TRACK_INFO = 6, TRACK_INFO_DIALOG = 2, PROGRESS = 3;
    private final AtomicInteger asked = new AtomicInteger();

    public Audio276313Test() {
        super("Audio276313", 4);
    }

    /** The live stream's "/7.html" is no statistics list. */
    @Override
    protected String page(String path) {
        if (path.endsWith("/7.html")) {
            asked.incrementAndGet();
            return "<html><body>no statistics here</body></html>";
        }
        return super.page(path);
    }

    @Test
    public void trackInfoThatCannotBeHadClosesTheProgressDialog() {
        open();
        // A harmless mistake: the asset is not in the APK.
        item(asset()).uri = "missing.wav";
        choose(asset(), TRACK_INFO);
        assertEquals(app.getString(R.string.cannot_find_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(PROGRESS));

        // A remote file that is no audio file: a message, and no track-info dialog either.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(file()).uri), new RuntimeException());
        // Selected directly, so the progress dialog can be seen up before await lets the failing
        // lookup finish and close it.
        screen.onContextItemSelected(entry(file(), TRACK_INFO));
        assertNotNull(shadowOf(screen).getDialogById(PROGRESS));
        await(() -> shadowOf(screen).getDialogById(PROGRESS) == null);
        assertEquals(app.getString(R.string.could_not_load_metadata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(TRACK_INFO_DIALOG));
    }

    @Test
    public void liveStreamWithNoStatisticsListShowsItsTitleAndIsNotAskedAgain() {
        open();
        choose(live(), TRACK_INFO);
        await(() -> shadowOf(screen).getDialogById(TRACK_INFO_DIALOG) != null);
        // The toast appears although the dialog still opens: the failed statistics do not stop the
        // title being shown.
        assertEquals(app.getString(R.string.could_not_load_metadata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(PROGRESS));
        assertEquals(item(live()).title, ((TextView) shadowOf(screen).getDialogById(TRACK_INFO_DIALOG)
                .findViewById(R.id.title_text)).getText().toString());

        // Removing the dialog makes the next await wait for a fresh one instead of passing at once
        // on the old dialog.
        screen.removeDialog(TRACK_INFO_DIALOG);
        choose(live(), TRACK_INFO);
        await(() -> shadowOf(screen).getDialogById(TRACK_INFO_DIALOG) != null);
        // The second lookup made no further "/7.html" request.
        assertEquals(1, asked.get());
    }
}
