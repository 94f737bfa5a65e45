/*
 * Receives details for one item, copies them into the activity's track-info fields, then swaps
 * dialog 3 for dialog 2. Artist, album and year come from the TrackInfo when present; title and
 * description come from the item.
 */
package com.evnotro.gurisongs;

final class Audio276227TrackDetailsCallback implements InfoCallback {
    Audio276227TrackDetailsCallback(Audio276227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.stopBlinkAndShow();
        activity.trackInfoTitle = item.title;
        // With a null TrackInfo these three fields become empty strings rather than keeping stale
        // values from an earlier track.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }

    final Audio276227 activity;
    final AudioItem item;
}
