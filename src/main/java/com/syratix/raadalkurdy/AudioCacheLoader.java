/*
 * Each load request is handled on the IntentService's worker thread, one at a time, and answered
 * with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag is not acted on here; it is only echoed back to the receiver.
 */
package com.syratix.raadalkurdy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap file named by FILENAME from the app's files into a new map, registers it
 * with AudioCacheService.putCache and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.syratix.raadalkurdy.extra.";
    private static final String BROADCAST = "com.syratix.raadalkurdy.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String outcome;
        try {
            // putCache runs only after readFile returns, so on either failure nothing is
            // registered under the name.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFile(this, fileName, AudioCacheService.getCacheCapacity()));
            outcome = "LOADED";
        } catch(FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch(IOException e) {
            outcome = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
