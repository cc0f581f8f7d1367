package com.syratix.raadalkurdy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's own title. Hands TrackMetadata.empty() when the file has none or
 * cannot be read.
 */
public class AudioHttpReader extends TrackInfoTask<String> {

    public AudioHttpReader(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return titleOf(retriever);
        }
        catch (RuntimeException e)
        {
            return TrackMetadata.empty();
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
            }
        }
    }
}
