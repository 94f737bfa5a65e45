/*
 * Runs Audio276317's track-info error paths from launcher row 5, after a @Before writes a
 * three-track playlist file that the screen's manager loads. The test walks through an unreadable
 * asset, a remote file whose retriever throws, the progress dialog shown with nothing picked, and
 * finally a readable asset. After each failure it checks the matching toast and that progress
 * dialog 3 is gone.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio276317's own mend, run from the launcher through ScreenHarness as AudioScreenTest runs the
 * shared jobs: each track-info error path closes the "getting track info" progress dialog. The
 * screen's list is the one its manager loads from the saved playlist file written here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276317Test extends ScreenHarness {
    /**
     * The playlist's remote track; its data source is made to throw in the test.
     */
    private static final String SONG = "http://localhost:8089/Audio276317/song.mp3";
    private static final int TRACK_INFO = 6;

    public Audio276317Test() {
        super("Audio276317", 5);
    }

    @Before
    public void savePlaylist() throws Exception {
        // The list the manager loads: an asset the APK lacks, a remote file, a packaged asset.
        Playlist saved = new Playlist.PlaylistExpander("Audio276317/playlist_760364_679314_276317", "Songs")
                .addTracks(new String[] {"missing.wav", SONG, "silence.wav"},
                        new String[] {"Missing", "Remote song", "Silence"}, new String[] {"", "", ""},
                        new String[] {"asset", "file", "asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio276317_playlist.json");
    }

    @Test
    public void trackInfoErrorsCloseTheProgressDialog() {
        open();
        // The list arrives once the manager has loaded the file; the 3 rows are the three saved
        // tracks.
        await(() -> rows() == 3);
        choose(0, TRACK_INFO);
        assertEquals(app.getString(R.string.error_could_not_read_file, "missing.wav"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        // Only this URI throws, so the readable asset at row 2 is still looked up normally.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        choose(1, TRACK_INFO);
        await(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals(app.getString(R.string.error_could_not_fetch_info), ShadowToast.getTextOfLatestToast());

        // The progress dialog put up with no track picked.
        screen.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.could_not_get_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        // A track that can be read still gets its info dialog.
        choose(2, TRACK_INFO);
        await(() -> shadowOf(screen).getDialogById(2) != null);
        assertEquals("Silence", ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)).getText());
    }
}
