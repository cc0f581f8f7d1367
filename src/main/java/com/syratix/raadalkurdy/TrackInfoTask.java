package com.syratix.raadalkurdy;

import android.media.MediaMetadataRetriever;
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

    /**
     * The title the retriever finds in its source, or TrackMetadata.empty() when it has none.
     */
    static TrackMetadata titleOf(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((title == null) || (title.length() == 0))
            return TrackMetadata.empty();
        TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = title;
        return metadata;
    }
}
