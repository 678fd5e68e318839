/*
 * Loads a saved cache map on a worker thread and reports how it went by local broadcast.
 * onHandleIntent reads the app file named by the FILENAME extra through AudioCacheMap.read and
 * registers the result with AudioCacheService under that same name. It then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.brivario.nissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brivario.nissasabyan.extra.FILENAME");
        String result;

        try {
            AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize());

            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // The outcome is the last part of the action name, so receivers pick an outcome by action.
        Intent broadcastIntent = new Intent("com.brivario.nissasabyan.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME and MERGE_AND_DELETE are echoed so a receiver can match the broadcast to its
        // request; MERGE_AND_DELETE defaults to false when the request lacked it.
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.brivario.nissasabyan.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.brivario.nissasabyan.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
