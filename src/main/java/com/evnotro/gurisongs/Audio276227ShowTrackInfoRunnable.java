/*
 * Run as a task against one activity, this resets its track-info fields from a single item and
 * then replaces dialog 3 with dialog 2. Only the title and description come from the item; artist,
 * album, year and shoutcast are blanked.
 */
package com.evnotro.gurisongs;

final class Audio276227ShowTrackInfoRunnable implements Runnable {
    Audio276227ShowTrackInfoRunnable(Audio276227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopBlinkAndShow();
        // The scroll offset returns to 0, so a previous track's scroll position is not carried
        // into the new dialog.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio276227 activity;
    final AudioItem item;
}
