/*
 * Opens MainActivity as the launcher and checks that its list has six entries with the third
 * labelled Songs 3, and that tapping the fifth starts the Audio276313 activity.
 */
package com.evnotro.gurisongs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is taken as the first child of the content frame, so the activity's layout has
        // to put it there.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getCount());
        assertEquals("Songs 3", list.getItemAtPosition(2));
        Shadows.shadowOf(list).performItemClick(4);
        Intent opened = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.evnotro.gurisongs.Audio276313", opened.getComponent().getClassName());
    }
}
