/*
 * InfoCallback for Audio276262: when a tag read finishes, it copies the TrackInfo's artist, album
 * and year, together with the item's title and description, into the activity's track-info fields.
 * It then opens dialog 2.
 */
package com.evnotro.gurisongs;

final class Audio276262TrackDetailsCallback implements InfoCallback {
    final Audio276262 audio;
    final AudioItem item;

    Audio276262TrackDetailsCallback(Audio276262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        audio.removeDialog(3);
        audio.stopTimeBlink();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. Title and description always come from
        // the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path, whether or not tags arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are filled before the dialog is refreshed and shown, so it never displays
        // stale values.
        audio.showingTrackInfo = true;
        // Set back to 0 every time, so no scroll offset from an earlier display carries over.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
