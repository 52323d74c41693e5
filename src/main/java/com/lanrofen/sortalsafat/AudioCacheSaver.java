/*
 * Writes a registered audio cache map back to its app-private file as a foreground job. It then
 * broadcasts whether the save worked, with the filename attached.
 */
package com.lanrofen.sortalsafat;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver
        extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Also used by AudioCacheUpdater. It posts an ongoing notification on the audio_cache channel
     * and promotes the service to the foreground under the audio_download_notification id.
     */
    static void showForegroundNotification(
            Service service
    ) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    protected void onHandleIntent(
            Intent intent
    ) {
        if (intent == null) {
            return;
        }
        showForegroundNotification(this);
        String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
        // The result starts as ERROR and becomes SAVED only when a map is registered under the
        // filename and writeTo completes. A missing map or a failed write both leave it as ERROR.
        Intent result = new Intent("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.ERROR");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.writeTo(this, filename);
                result.setAction("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException ex) {
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

}
