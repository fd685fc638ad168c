package com.obvozo.obvozo;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog. The screens keep the running one in a field so
 * that they can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
