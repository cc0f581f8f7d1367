/*
 * Downloads files in an IntentService, handling each start intent that carries FROM_URI and
 * TO_PATH in order on the service's single worker thread. download streams the response into a
 * ".part" file beside the target and renames it on success. It broadcasts DOWNLOADING, then
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each copying the start intent's FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME. To cancel, onStartCommand counts cancel intents in pendingCancels on
 * the main thread. The worker reads this map under its lock before each download and after each
 * read, and a cancel intent takes back its own count when its turn comes.
 */
package com.syratix.raadalkurdy;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads one URI per start intent over HTTP into TO_PATH, one at a time, reporting progress and
 * the outcome through local broadcasts. A CANCEL intent stops the download of its URI whether it
 * is running or still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * This prefix forms every extra key in both start intents and broadcasts, so senders and
     * receivers must build the same names.
     */
    private static final String EXTRA = "com.syratix.raadalkurdy.extra.";
    private static final String ACTION_CANCEL = "com.syratix.raadalkurdy.FileDownloader.action.CANCEL";
    /**
     * A broadcast action is this prefix plus the state name, for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.syratix.raadalkurdy.FileDownloader.broadcast.";
    /**
     * Progress is broadcast at most once per 65536 bytes written, plus one final report.
     */
    private static final int PROGRESS_STEP = 64 * 1024;
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Cancel intents not yet handled, counted per URI. Every download queued before such a cancel
     * is handled before it, so a download is cancelled while its URI is counted here.
     */
    private final HashMap<String,Integer> pendingCancels = new HashMap<String,Integer>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a running download sees it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            synchronized(pendingCancels) {
                // A first cancel for a URI stores 1, and a second cancel before either is handled
                // stores 2, so each of them later has a count to take back.
                Integer count = pendingCancels.get(fromUri);
                pendingCancels.put(fromUri, count == null ? 1 : count + 1);
            }
        }
        // Cancel intents are queued as well, so each one also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri)
    {
        synchronized(pendingCancels) {
            return pendingCancels.containsKey(fromUri);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Once this cancel is handled, every download queued before it has already seen the count.
        // Removing the key at 1 lets later downloads of the same URI run. For example, two cancels
        // give 2, the first handled leaves 1 and the second removes the entry.
        if(ACTION_CANCEL.equals(intent.getAction())) {
            synchronized(pendingCancels) {
                // The entry exists because onStartCommand counted this intent before queuing it.
                int count = pendingCancels.get(fromUri);
                if(count > 1)
                    pendingCancels.put(fromUri, count - 1);
                else
                    pendingCancels.remove(fromUri);
            }
        } else if(isCancelled(fromUri)) {
            // The download was still queued when the cancel arrived, so CANCELLED is reported
            // without connecting.
            broadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
        } else {
            download(intent, fromUri);
        }
    }

    private void download(Intent intent, String fromUri)
    {
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The target only appears once it is complete, because a cancel or an error deletes the
        // .part file instead.
        File temp = new File(target.getPath() + ".part");
        broadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            // The result of mkdirs is ignored, and a failure shows up when the output file is
            // opened.
            target.getAbsoluteFile().getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Any non-2xx reply becomes an IOException so that it takes the same ERROR path, with
            // a message such as "HTTP 404 Not Found".
            int responseCode = connection.getResponseCode();
            if(responseCode < 200 || responseCode >= 300) {
                String responseMessage = connection.getResponseMessage();
                throw new IOException("HTTP " + responseCode + (responseMessage != null ? " " + responseMessage : ""));
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for(String unacceptable : unacceptableMimeTypes) {
                    if(unacceptable.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // An unknown length is reported as a total of 0.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    long reportedBytes = 0;
                    int count;
                    while((count = in.read(buffer)) != -1) {
                        // The check comes after each read and before the write, so a cancel stops
                        // within one 8192-byte buffer and the bytes just read are discarded.
                        if(isCancelled(fromUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // For example, with full 8192-byte reads, the eighth read brings
                        // progressBytes to 65536, which is a broadcast, and reportedBytes becomes
                        // 65536.
                        if(progressBytes - reportedBytes >= PROGRESS_STEP) {
                            broadcastProgress(intent, progressBytes, totalBytes);
                            reportedBytes = progressBytes;
                        }
                    }
                } finally {
                    // The nested finally blocks close the output and then the input, even when a
                    // write throws, before the outer catch runs.
                    out.close();
                }
            } finally {
                in.close();
            }
            if(cancelled) {
                temp.delete();
                broadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
                return;
            }
            // This final report gives receivers the full count even when the last stretch was
            // under 65536 bytes.
            broadcastProgress(intent, progressBytes, totalBytes);
            // renameTo only returns false on failure, so the failure is turned into an IOException
            // to delete the temp file and broadcast ERROR.
            if(!temp.renameTo(target))
                throw new IOException("Unable to rename " + temp.getName() + " to " + target.getName());
            Intent downloaded = createBroadcast("DOWNLOADED", intent);
            // Only DOWNLOADED carries the AUTOPLAY flag and its pending intent.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            broadcastManager.sendBroadcast(downloaded);
        } catch(IOException e) {
            // The target is left untouched, and the temp file is deleted even when nothing was
            // written yet.
            temp.delete();
            Intent error = createBroadcast("ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes)
    {
        Intent progress = createBroadcast("PROGRESS", intent);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progress);
    }

    private Intent createBroadcast(String name, Intent startIntent)
    {
        Intent intent = new Intent(BROADCAST + name);
        // IntentFilter matching requires every category of the intent, so a receiver's filter must
        // include DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", startIntent.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", startIntent.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", startIntent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
