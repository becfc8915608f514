package com.mivorio.dev634306.app653003;

import android.os.AsyncTask;

/**
 * The common type of the track-info loaders, so a screen can cancel whichever one runs.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
