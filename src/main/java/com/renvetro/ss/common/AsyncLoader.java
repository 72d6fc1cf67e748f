package com.renvetro.ss.common;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that runs loadInBackground on a worker thread and keeps its result: a restarted loader
 * loads anew only when none is kept or its content changed.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {
    private T mResult;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // the kept result is not delivered again: the loader manager hands its last result to a new
        // observer itself, and a screen coming back (a preview closed) would get it twice
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
