/*
 * Marks one URI as downloaded, records its local path and saves the map to its file as a
 * foreground job. It then broadcasts SAVED or ERROR with the URI. The map comes from
 * AudioCacheService when one is registered, otherwise from the file if it exists, and otherwise it
 * starts empty.
 */
package com.lanrofen.sortalsafat;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheUpdater
        extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(
            Intent intent
    ) {
        // Any other action is ignored and no broadcast is sent.
        if (intent == null ||
                !"com.lanrofen.sortalsafat.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.showForegroundNotification(this);
        String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.KEY");
        String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.PATH");
        Intent result = new Intent("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    cache.readFrom(this, filename);
                }
            }
            // These setters create the entry if the URI is unknown, and writeTo then stores the
            // whole map, not just this item.
            cache.setItemPath(fromUri, toPath);
            cache.setItemMerged(fromUri, true);
            cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
            cache.writeTo(this, filename);
            // The path and autoplay extras are added only on success, so an ERROR result carries
            // just the URI.
            result.putExtra("com.lanrofen.sortalsafat.extra.PATH", toPath);
            result.putExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY", false));
            result.putExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY_INTENT"));
        } catch (IOException ex) {
            result.setAction("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanrofen.sortalsafat.extra.KEY", fromUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

}
