package com.syratix.raadalkurdy;

/**
 * What a stream's Shoutcast status page or a file's own tags tell about the playing track.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;

    /**
     * The one shared instance that stands for "nothing could be read".
     */
    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Never null; "" when there is no title.
     */
    public String getSongTitle()
    {
        if (songTitle == null)
            return "";
        return songTitle;
    }
}
