package com.syratix.raadalkurdy;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to a callback on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Callback {
        void onTrackInfoReady(TrackMetadata metadata);
    }

    private final Callback callback;

    public TrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        callback.onTrackInfoReady(metadata);
    }
}
