package com.evnotro.gurisongs;

import android.os.AsyncTask;

/**
 * A track-info lookup: the type the screens keep their running lookup under, to cancel it.
 * Each task hands its result to its callback on the main thread, once, unless it was cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
