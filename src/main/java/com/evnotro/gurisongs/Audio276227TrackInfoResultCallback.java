/*
 * Forwards the outcome of a remote info request to the activity: a result goes with its item to
 * showTrackInfo, and an error only records the returned HTML.
 */
package com.evnotro.gurisongs;

final class Audio276227TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    Audio276227TrackInfoResultCallback(Audio276227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        // Only error codes -3 and -1 save the HTML in lastBadHtml; all other codes are dropped.
        switch (errCode)
        {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }

    final Audio276227 activity;
    final AudioItem item;
}
