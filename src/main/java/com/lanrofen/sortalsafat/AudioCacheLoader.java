/*
 * Loads a saved audio cache map from the app-private file named in the request and registers it
 * with AudioCacheService. It then reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast.
 * The broadcast carries the filename and the caller's MERGE_AND_DELETE flag back to the receiver.
 */
package com.lanrofen.sortalsafat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader
        extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(
            Intent intent
    ) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
        Intent result = new Intent();
        try {
            // A fresh map is filled first and registered only after the whole read succeeds, so a
            // failed read leaves nothing registered.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.readFrom(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result.setAction("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file gets its own action instead of ERROR.
            result.setAction("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException ex) {
            result.setAction("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
        result.putExtra("com.lanrofen.sortalsafat.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

}
