package com.syratix.raadalkurdy;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play positions, durations and download progress.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in milliseconds as "m:ss", e.g. 65000 gives "1:05". Negative gives "0:00".
     */
    public static String formatMillis(int ms) {
        return formatDuration(ms / 1000);
    }

    /**
     * A duration in seconds as "m:ss", e.g. 65 gives "1:05". Negative gives "0:00".
     */
    public static String formatDuration(int seconds) {
        if(seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * format takes the downloaded size and the total size, e.g. "Downloading %1$s of %2$s".
     */
    public static String formatDownloadProgress(Context ctx, long progressBytes, long totalBytes,
                                                String format) {
        return String.format(format, Formatter.formatShortFileSize(ctx, progressBytes),
                Formatter.formatShortFileSize(ctx, totalBytes));
    }

    /**
     * format takes the downloaded size, e.g. "Downloading %1$s".
     */
    public static String formatDownloadedBytes(Context ctx, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(ctx, bytes));
    }

    /**
     * Bytes as whole kilobytes, small enough for a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
