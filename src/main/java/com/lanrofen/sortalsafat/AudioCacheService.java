/*
 * Runs as an Android service that keeps a map of downloaded audio items for one named cache file,
 * starts downloads into it, and loads and saves that map through helper services. Commands arrive
 * through onStartCommand intents or through the CacheController methods of a bound caller. The
 * work itself is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * by intents. Their results come back as local broadcasts to four inner receivers registered in
 * onCreate, and every outcome is re-broadcast under AudioCache actions. The receivers and methods
 * share cacheMap, currentFileName, the loading, saving and queued names, the pending URL set and
 * the active download count. Each status change stamps lastChangeTime and each finished save
 * stamps lastSaveTime, and comparing the two decides whether saveIfChanged writes the map.
 */
package com.lanrofen.sortalsafat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound callers reach it through ServiceBinder; started callers send actions to onStartCommand.
 */
public class AudioCacheService
        extends Service
        implements CacheController {

    /**
     * Passed to every AudioCacheMap this service constructs, whether fresh in setCurrentFile or as
     * a replacement in onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String CACHE_PREFS = "AudioCacheService";

    /**
     * Key prefix for not-found flags; a cache file named "a.cache" is flagged under the key
     * "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // caches
    private static Map<String, AudioCacheMap> cacheMaps;

    // Listeners
    private StatusListener listener;

    /**
     * Each receiver is created and registered with localBroadcastManager in onCreate and is
     * unregistered and nulled in onDestroy, so a non-null field means the receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file that cacheMap belongs to. download tags requests with it, and the
     * receivers compare incoming names with it to decide whether a result belongs to the active
     * map.
     */
    String currentFileName = "";
    /**
     * Name passed to the AudioCacheSaver that is running, or empty; startSaving refuses a second
     * save under the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name passed to the AudioCacheLoader that is running, or empty; loader replies are only acted
     * on when their name matches it.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends; the saver receiver loads it and clears it after
     * SAVED, CANCELLED or ERROR.
     */
    private String queuedFileName = "";

    /**
     * Wall-clock milliseconds; hasUnsavedChanges reports true only while lastChangeTime is later
     * than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs whose downloads this service is tracking. The set is created lazily and reset to null
     * when it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Obtained in onCreate; every broadcast method needs it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingUrl(
            String fromUri
    ) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Returns false when the set is null or the URI is null, so callers need no null checks of
     * their own.
     */
    final boolean isPending(
            String fromUri
    ) {
        if (pendingUrls != null &&
                fromUri != null &&
                pendingUrls.contains(fromUri)) {
            return true;
        }
        return false;
    }

    /**
     * Attached to every map the service creates or adopts, so file deletions done by the map come
     * back here as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener() {
        @Override
        public void onDelete(
                final String fromUri,
                String toPath,
                boolean success
        ) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(
                        fromUri,
                        getString(R.string.unable_to_delete_file, toPath)
                );
            }
        }
    };

    /**
     * Map in use before onCreate runs; setCurrentFile and mergeCache later swap in other
     * instances.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Stamps lastChangeTime before broadcasting. Any item status change therefore makes
     * hasUnsavedChanges true, and the next saveIfChanged writes the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(
                String fromUri,
                CacheItem.Status status
        ) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(
                    fromUri,
                    status);
            // Optional extra listener, skipped while it is null.
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    // notifications
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates only change text and
     * progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads started under the foreground notification. Each finishing path
     * decrements it and clamps it at zero, and reaching zero saves any changes and removes the
     * notification.
     */
    private int activeDownloads;

    /**
     * Each call counts one more download and posts under the same id, so concurrent downloads
     * share a single foreground notification.
     */
    private void showForegroundNotification(
            Notification notification
    ) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheLoader results. A reply with MERGE_AND_DELETE set is a token request that
     * folds another file's map into the active one; other replies concern loading the current
     * file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isTokenRequest = intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.MERGE_AND_DELETE", false);
                    if (isTokenRequest) {
                        // mergeCache returns false when the name is the current file or no map is
                        // registered for it; nothing is broadcast in that case.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The merge flag folds entries from the map held so far into the freshly
                        // loaded one, so items added while loading are kept.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name lets loadFile start a new load of the same file later.
                        loadingFileName = "";
                    }
                }
            } else if ("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                // Cancellation is reported only for the load this service is waiting on.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                boolean isTokenRequest = intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.MERGE_AND_DELETE", false);
                if (isTokenRequest) {
                    // A missing token file is recorded in preferences with no broadcast; a missing
                    // current file is reported as an error below.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                boolean isTokenRequest = intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.MERGE_AND_DELETE", false);
                // Errors on token requests are dropped silently; only the awaited load of the
                // current file produces an error broadcast.
                if (!isTokenRequest && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the name in savingFileName. Each outcome broadcasts,
     * clears savingFileName and then starts any queued load, so a load never overlaps the save it
     * waited for.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile also clears queuedFileName when it matches; the explicit clear
                        // covers the case where loadFile skips because that file is already
                        // loading.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results. The updater is started by FileDownloaderReceiver for
     * downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            final String action = intent.getAction();
            if ("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.KEY");
                // Replies without a key cannot be matched to a download and are ignored.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // A cancelled PendingIntent only means no autoplay takes place, so the
                            // exception is swallowed.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                        }
                    }
                }
                // Only URIs this service is tracking touch activeDownloads; other URIs just get
                // the DOWNLOADED broadcast.
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    --activeDownloads;
                    // Once the last tracked download settles, the count is clamped, pending
                    // changes are saved, and the foreground notification is removed.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ||
                    "com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Cancel and error share one path: release the tracked URI and settle the count,
                // with no broadcast of their own.
                final String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the cache file name it was started for.
     * Events are acted on when that name is the current file or the URI is already in cacheMap; a
     * DOWNLOADED for another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a.cache" was current reports "a.cache"; if
            // "b.cache" is current now, isCurrentFile is false.
            boolean isCurrentFile = (filename != null && filename.equals(currentFileName));
            if ("com.lanrofen.sortalsafat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile ||
                                cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Tracking the URI here also covers downloads this service did not start
                    // itself, so their completion settles the count.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a separate if rather than else-if, but only one action can match, so the
            // chains stay exclusive.
            if ("com.lanrofen.sortalsafat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile ||
                            cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH");
                        // The merged flag is set before the status, so the status listener sees a
                        // fully updated item when it stamps the change time.
                        cacheMap.setItemMerged(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the set; downloads for the
                        // current file count as pending even when they were never added.
                        boolean isPending = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is handed to AudioCacheUpdater
                    // to be recorded in that file, even when the URI is also in the active map.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH");
                        requestUpdate(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.lanrofen.sortalsafat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile ||
                                cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.lanrofen.sortalsafat.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.lanrofen.sortalsafat.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH");
                    // Shows only the last path segment of the target as the notification text.
                    String summary = (toPath != null) ? fileNameOf(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(summary)
                            .setProgress(
                                    (int) size,
                                    (int) progress,
                                    false
                            )
                            .build();
                    // Reuses the foreground notification id, so the bar replaces the existing
                    // notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lanrofen.sortalsafat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile ||
                                cacheMap.hasItem(fromUri))) {
                    // The status change stamps lastChangeTime, so the cancelled state is saved
                    // when the count reaches zero.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean isPending = isCurrentFile || isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanrofen.sortalsafat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile ||
                                cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lanrofen.sortalsafat.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The single-argument variant carries the message in the FILE extra and
                        // has no ERROR_MESSAGE extra.
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Computed before the URI is removed, as in the DOWNLOADED branch.
                    boolean isPending = isCurrentFile || isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Starts AudioCacheUpdater to record a finished download in another cache file. Nothing is
     * sent unless the file name, URI and path are all non-empty.
     */
    private void requestUpdate(
            String filename,
            String fromUri,
            String toPath,
            Intent intent
    ) {
        if (filename != null && filename.length() > 0 &&
                fromUri != null && fromUri.length() > 0 &&
                toPath != null && toPath.length() > 0) {
            Intent updateIntent = new Intent(
                    "com.lanrofen.sortalsafat.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (intent != null) {
                // Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, so the
                // updater can fire autoplay; the three puts after it override any same-named keys.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.lanrofen.sortalsafat.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.lanrofen.sortalsafat.extra.KEY", fromUri);
            updateIntent.putExtra("com.lanrofen.sortalsafat.extra.PATH", toPath);
            // Started as a foreground service so it may run while the app is in the background on
            // newer Android versions.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Variant used for downloader errors: the message travels in the FILE extra, not
     * ERROR_MESSAGE.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FILE and the text in ERROR_MESSAGE, so receivers can tell which item
     * failed.
     */
    final void broadcastErrorMessage(
            String fromUri,
            String message
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(
            String fromUri,
            CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum constant name, so receivers parse it back with valueOf.
        intent.putExtra("com.lanrofen.sortalsafat.extra.STATUS", status.name());
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static registry shared by every instance, keyed by cache file name and created on first use.
     * A null map removes the entry and an empty name is ignored, which also keeps null keys and
     * values out of the ConcurrentHashMap.
     */
    public static void registerCache(
            String filename,
            AudioCacheMap cache
    ) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before any registration.
     */
    public static AudioCacheMap getCache(
            String filename
    ) {
        if (filename != null && filename.length() > 0 &&
                cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Takes the text after the last '/', or after the last backslash only when there is no '/'.
     * For example "/data/x/song.mp3" gives "song.mp3", "C:\\a\\b.ogg" gives "b.ogg", "c.ogg" is
     * unchanged and null gives "".
     */
    private static String fileNameOf(
            String fullPath
    ) {
        String filename = (fullPath != null) ? fullPath : "";
        if (filename != null) {
            int index = filename.lastIndexOf('/');
            if (index < 0) {
                index = filename.lastIndexOf('\\');
            }
            if (index >= 0) {
                filename = filename.substring(index + 1);
            }
        }
        return filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate; ongoing and alert-once, so
            // repeated progress updates do not sound again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Writes a true flag under NOT_FOUND_PREFIX plus the name; apply() writes asynchronously and
     * the result is not checked.
     */
    private static void markNotFound(
            Context context,
            String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the map registered for another file as the active map after merging current entries
     * into it. It re-registers that map under currentFileName, deletes the other file from app
     * storage, flags it as not found and drops its registry entry. For example, with "main"
     * current and "t1" loaded, t1's map absorbs main's items and becomes "main".
     */
    private boolean mergeCache(
            String filename
    ) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFileName)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                // Listeners are re-pointed so the adopted map reports status changes and deletions
                // to this service.
                cache.deleteListener = deleteListener;
                cache.statusListener = statusListener;
                // Skips merging a map into itself.
                if (cache != this.cacheMap && this.cacheMap != null) {
                    cache.mergeFrom(this.cacheMap);
                }
                this.cacheMap = cache;
                registerCache(currentFileName, this.cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File tokenFile = getFileStreamPath(filename);
                String tokenPath = tokenFile.getAbsolutePath();
                if (tokenFile.exists()) {
                    // The delete runs asynchronously and its result is ignored.
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onResult(boolean success) {
                                }

                            }
                    );
                    task.execute(tokenPath);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, because the intent carries
     * only the name. Requests with an empty name or null map, or for a save already running under
     * that name, are skipped.
     */
    private void startSaving(
            String filename,
            AudioCacheMap cache
    ) {
        if (filename != null && filename.length() > 0 &&
                cache != null &&
                !filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
            // Set before the service starts so the saver receiver can match the reply.
            savingFileName = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /************************ public interface ****************************/

    final void setCurrentFile(
            String filename,
            boolean mergeCache
    ) {
        // When no map is registered for the name, a fresh empty map is registered and a load
        // starts. The LOADED reply calls back here with merge set, adopting the registered map and
        // folding in the previous one.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            this.cacheMap.statusListener = statusListener;
            registerCache(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Without the merge flag the previous map's entries are dropped and the registered map
            // replaces it as it is.
            if (mergeCache && this.cacheMap != null) {
                if (cache != this.cacheMap) {
                    cache.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cache;
        }
        // Assigned last; the loader receiver compares its replies against this name, so the load
        // started above is accepted once it reports.
        this.currentFileName = filename;
    }

    /**
     * Returns "" when no map is held, for example after onDestroy.
     */
    final public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void loadFile(
            String filename
    ) {
        // A second request for the file already loading is ignored; the name is set before
        // startService so the reply can be matched.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // Loading a queued file consumes the queue entry.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the active map under whatever name is given, which need not be currentFileName.
     */
    final void saveCache(
            String filename
    ) {
        startSaving(filename, cacheMap);
    }

    /**
     * Returns true if the URI is already downloading, already cached with its file on disk, or a
     * download was just started. It returns false when there is no map, the URI is empty or the
     * device is offline.
     */
    final public boolean download(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent pendingIntent
    ) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // overwrite bypasses the cache check; a cached entry whose file is gone falls
                // through to a new download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String currentPath = cacheMap.getItemPath(fromUri);
                    File file = new File(currentPath);
                    if (file.exists()) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, currentPath);
                        return true;
                    }
                }
                // Offline requests return false without touching the notification or the item
                // status.
                if (NetworkUtils.isOnline()) {
                    // Increments activeDownloads; the matching decrement happens in whichever
                    // receiver sees the download finish.
                    showForegroundNotification(
                            getNotificationBuilder()
                                    .setContentText("")
                                    .build()
                    );
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                    // Ensures the cache directory exists before the target path is generated; the
                    // mkdirs result is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String toPath = cacheMap.generatePath(fromUri);
                    cacheMap.setItemPath(fromUri, toPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.lanrofen.sortalsafat.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanrofen.sortalsafat.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                    intent.putExtra("com.lanrofen.sortalsafat.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY", autoplay);
                    // Tagging with currentFileName lets FileDownloaderReceiver route the result to
                    // this map or to AudioCacheUpdater if the current file changes meanwhile.
                    intent.putExtra("com.lanrofen.sortalsafat.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.lanrofen.sortalsafat.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    // The overwrite argument only affects the cache check above; the downloader
                    // always receives false.
                    intent.putExtra("com.lanrofen.sortalsafat.extra.OVERWRITE", false);
                    // reject text web pages
                    ArrayList<String> unacceptables = new ArrayList<String>();
                    // Responses of type text/html are refused, so an HTML page served at the URI
                    // is not stored as audio.
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.lanrofen.sortalsafat.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    startService(intent);
                    // The DOWNLOADING broadcast adds the same URI again, and the set ignores the
                    // duplicate.
                    addPendingUrl(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    final public boolean requestDownload(
            String fromUri
    ) {
        // Plain download: cached copies are reused and there is no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    final public boolean deleteItem(
            final String fromUri
    ) {
        // Requires a map, a non-empty URI, network connectivity and a cached entry. Once these
        // hold it returns true, even if the stored path is empty and nothing is deleted.
        if (cacheMap != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                NetworkUtils.isOnline() &&
                cacheMap.isCached(fromUri)) {
            final String toPath = cacheMap.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Deletion is asynchronous; the item is reset only after the file is actually
                    // removed, and a failure is reported with the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setItemMerged(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    // A cached entry whose file is already gone is reset at once without a
                    // broadcast.
                    cacheMap.setItemMerged(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final public CacheItem getItem(
            String fromUri
    ) {
        if (cacheMap != null) {
            // Returns CacheItem.empty() instead of null when no map is held.
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    final public boolean hasItem(
            String fromUri
    ) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    @Override
    final public boolean isCached(
            String fromUri
    ) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * The item accessors below return "" or false once onDestroy has cleared cacheMap.
     */
    @Override
    final public String getItemPath(
            String fromUri
    ) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    final public String getItemName(
            String fromUri
    ) {
        if (cacheMap != null) {
            return cacheMap.getItemName(fromUri);
        }
        return "";
    }

    /**
     * The item mutators are no-ops without a map; otherwise status changes reach statusListener
     * and stamp lastChangeTime.
     */
    final public void setItemStatus(
            String fromUri,
            CacheItem.Status status
    ) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    final public void setItemState(
            String fromUri,
            int size,
            CacheItem.Status status
    ) {
        if (cacheMap != null) {
            cacheMap.setItemState(fromUri, size, status);
        }
    }

    final public void setItemMerged(
            String fromUri,
            boolean merged
    ) {
        if (cacheMap != null) {
            cacheMap.setItemMerged(fromUri, merged);
        }
    }

    final public void setItemSize(
            String fromUri,
            int size
    ) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    /**
     * Every outgoing broadcast uses an AudioCache action with the default category, sent only
     * inside this app through localBroadcastManager.
     */
    private void broadcastSaved(
            String filename
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(
            String filename
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrofen.sortalsafat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrofen.sortalsafat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrofen.sortalsafat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrofen.sortalsafat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(
            final String filename
    ) {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanrofen.sortalsafat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks an error that is not tied to any one item.
        intent.putExtra("com.lanrofen.sortalsafat.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at 5000 ms after a save at 4000 ms gives true; with both still 0 it
     * gives false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the active map under currentFileName; startSaving ignores the request while
     * currentFileName is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /*****************************************************************
     * Service life cycle methods
     *****************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since registering the receivers and every broadcast go through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the channel is quiet and hidden from the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or AudioCacheMap.DEFAULT_CACHE, so the service never writes into
        // that static instance.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.DEFAULT_CACHE) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, so repeated setup does not
        // register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.lanrofen.sortalsafat.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.lanrofen.sortalsafat.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.lanrofen.sortalsafat.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.lanrofen.sortalsafat.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.lanrofen.sortalsafat.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderReceiverFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverReceiverFilter);
                // Clears any save name left over from earlier, so the first save request is not
                // skipped.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderReceiverFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.lanrofen.sortalsafat.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterReceiverFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so late results cannot act on state that is being torn
        // down.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because startSaving skips a null map.
        saveIfChanged();
        // Detaching the listeners keeps a map still held in the static registry from calling into
        // this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(
            Intent intent
    ) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(
            Intent intent
    ) {
        // Returning true asks Android to call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(
            Intent intent
    ) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Each action is checked by its own if; START and SET_ITEM only start the service and do
        // nothing else.
        String action = intent.getAction();
        if (action.equals("com.lanrofen.sortalsafat.AudioCache.action.START")) {
            // nothing to do
        }
        if (action.equals("com.lanrofen.sortalsafat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, if there is one.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        }
        if (action.equals("com.lanrofen.sortalsafat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only while hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        if (action.equals("com.lanrofen.sortalsafat.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        if (action.equals("com.lanrofen.sortalsafat.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lanrofen.sortalsafat.extra.AUTOPLAY_INTENT")
            );
        }
        if (action.equals("com.lanrofen.sortalsafat.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI"));
        }
        // START_NOT_STICKY: Android does not recreate the service after killing it unless new
        // start intents arrive.
        return Service.START_NOT_STICKY;
    }

}
