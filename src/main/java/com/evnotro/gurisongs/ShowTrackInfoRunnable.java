package com.evnotro.gurisongs;

/**
 * Shows track info with only the item's title and description; every other field is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio276185 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio276185 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinkAndShow();
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set first, so dialog 2, which onPrepareDialog fills from them, does not
        // show a previous track's values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
