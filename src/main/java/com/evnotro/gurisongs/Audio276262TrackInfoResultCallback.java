/*
 * RemoteInfoTask.ResultCallback tying one lookup to Audio276262 and the item it was made for. A
 * result goes to showTrackInfo; an error at most updates lastBadHtml.
 */
package com.evnotro.gurisongs;

final class Audio276262TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    final AudioItem item;
    final Audio276262 audio;

    Audio276262TrackInfoResultCallback(Audio276262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult itemresult) {
        // The item captured at construction is passed, not whatever the activity shows now.
        audio.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            // Only error codes -3 and -1 keep the returned html in lastBadHtml. All other codes
            // are ignored.
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
