/*
 * Builds a ListView in code and fills it with the resolved screen titles. A tap starts the
 * activity whose class name is built from the package name and the matching SCREENS entry.
 */
package com.evnotro.gurisongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen: lists the audio screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SCREENS[i] and TITLES[i] describe the same screen, so the two arrays must keep the same
     * length and order: the row at position i opens SCREENS[i].
     */
    static final String[] SCREENS = {"Audio276185", "Audio276206", "Audio276227",
            "Audio276262", "Audio276313", "Audio276317"};
    static final int[] TITLES = {R.string.Audio276185_activity_title,
            R.string.Audio276206_activity_title, R.string.Audio276227_activity_title,
            R.string.Audio276262_activity_title, R.string.Audio276313_activity_title,
            R.string.Audio276317_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent().setClassName(this, getPackageName() + "." + SCREENS[position])));
        setContentView(list);
    }
}
