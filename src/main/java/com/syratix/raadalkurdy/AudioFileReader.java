/*
 * The asset descriptor comes in as the task's single parameter. The retriever is pointed at the
 * descriptor's byte range, and the title is extracted by titleOf. Retriever and descriptor are
 * both released in finally, whatever the outcome.
 */
package com.syratix.raadalkurdy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset audio file's own title and closes the descriptor. Hands TrackMetadata.empty()
 * when the file has none or cannot be read.
 */
public class AudioFileReader extends TrackInfoTask<AssetFileDescriptor> {

    public AudioFileReader(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length matter because an asset descriptor usually points into the
            // packaged APK, so the audio is only a slice of that file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return titleOf(retriever);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure, from setDataSource or from titleOf, gives an empty result
            // instead of failing the task.
            return TrackMetadata.empty();
        }
        finally
        {
            // release has its own try, so a failure there still lets the descriptor close.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
            }
            try
            {
                file.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
