/*
 * Runnable that fills Audio276262's track-info fields from an AudioItem alone and then opens the
 * track-info dialog.
 */
package com.evnotro.gurisongs;

final class Audio276262ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio276262 audio;

    Audio276262ShowTrackInfoRunnable(Audio276262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows only the item's own title and description. The fields are set before the
        // dialog is reset and shown.
        audio.removeDialog(3);
        audio.stopTimeBlink();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so values left from an
        // earlier track never show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0, so no position from an earlier display carries over.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
