package com.solrivio.quran.uzbekmp3;

import android.os.AsyncTask;

/**
 * A background lookup of what a track is; the screen keeps the running one so that it can cancel
 * it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
