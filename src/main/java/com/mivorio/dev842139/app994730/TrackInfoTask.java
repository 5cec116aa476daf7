package com.mivorio.dev842139.app994730;

import android.os.AsyncTask;

/** A running track-info lookup, kept by the screens so that they can cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
