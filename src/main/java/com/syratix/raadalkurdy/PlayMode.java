package com.syratix.raadalkurdy;

/**
 * How a remote track is played: streamed, or downloaded to the cache before playing.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
