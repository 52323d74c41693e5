/*
 * Keeps a map from source URI to CacheItem that is ordered by access and bounded by maxSize. Once
 * the size goes over the limit, it evicts the least recently used entry and deletes that entry's
 * file. Setters create entries on demand through obtainItem, so writing to an unknown URI adds it
 * and may evict another. Map access happens under the object's monitor. Status changes go to
 * statusListener and evictions go to deleteListener. readFrom and writeTo keep access order, so a
 * round trip through a file keeps the eviction order.
 */
package com.lanrofen.sortalsafat;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap {

    public interface OnDeleteListener {

        void onDelete(
                String fromUri,
                String toPath,
                boolean success
        );

    }

    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    volatile OnDeleteListener deleteListener;
    volatile CacheController.StatusListener statusListener;

    private final int maxSize;

    // least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        // Runs after every put. For example, with maxSize 2, adding a third distinct URI makes
        // size() 3, so the eldest entry is dropped. Its file is deleted if it exists, and an empty
        // path or a missing file counts as success. The entry is removed even when the delete
        // fails.
        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, CacheItem> eldest
        ) {
            if (size() <= maxSize) {
                return false;
            }
            String toPath = eldest.getValue().path;
            File file = new File(toPath);
            boolean success = toPath.length() == 0 || !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(eldest.getKey(), toPath, success);
            }
            return true;
        }
    };

    public AudioCacheMap(
            int maxSize,
            OnDeleteListener deleteListener
    ) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. It inserts an empty item when none exists, which can evict
     * another entry, and its get marks an existing entry as most recently used.
     */
    private CacheItem obtainItem(
            String fromUri
    ) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(
            String fromUri
    ) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(
            String fromUri
    ) {
        CacheItem item = items.get(fromUri);
        return item != null && item.merged;
    }

    /**
     * A missing URI yields a new empty item with path "", so getItemPath and getItemName both
     * return "" and the map is left unchanged.
     */
    public synchronized CacheItem getItem(
            String fromUri
    ) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public String getItemPath(
            String fromUri
    ) {
        return getItem(fromUri).path;
    }

    public String getItemName(
            String fromUri
    ) {
        return new File(getItemPath(fromUri)).getName();
    }

    /**
     * The listener is read once into a local and called outside the lock. It fires only when the
     * status actually changes.
     */
    public void setItemStatus(
            String fromUri,
            CacheItem.Status status
    ) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            CacheItem item = obtainItem(fromUri);
            oldStatus = item.status;
            item.status = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (status != oldStatus && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setItemPath(
            String fromUri,
            String toPath
    ) {
        obtainItem(fromUri).path = toPath;
    }

    public synchronized void setItemMerged(
            String fromUri,
            boolean merged
    ) {
        obtainItem(fromUri).merged = merged;
    }

    public synchronized void setItemSize(
            String fromUri,
            int size
    ) {
        obtainItem(fromUri).size = size;
    }

    public void setItemState(
            String fromUri,
            int size,
            CacheItem.Status status
    ) {
        setItemSize(fromUri, size);
        setItemStatus(fromUri, status);
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * For example, a URI whose last path segment is song.mp3 maps to song.mp3 in the music
     * directory. If another URI holds that path, it tries 1_song.mp3, then 2_song.mp3, and so on.
     * The same URI can get its own current path back.
     */
    public synchronized String generatePath(
            String fromUri
    ) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name != null) {
            name = new File(name).getName();
        }
        // Empty names and ".." fall back to the hex form of the URI's hash code.
        if (name == null || name.length() == 0 || name.equals("..")) {
            name = Integer.toHexString(fromUri.hashCode());
        }
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (int count = 1; isPathTaken(fromUri, path); count++) {
            path = new File(getDirectory(), count + "_" + name).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathTaken(
            String fromUri,
            String path
    ) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds only keys missing here and shares the other map's CacheItem objects, so existing
     * entries win. Each insert can evict entries and delete their files.
     */
    public synchronized void mergeFrom(
            AudioCacheMap other
    ) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void readFrom(
            Context context,
            String filename
    ) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // The format is an int count followed by, for each item, its key, path, size, merged
            // flag and status name. Entries are merged over any that are already present.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = obtainItem(in.readUTF());
                item.path = in.readUTF();
                item.size = in.readInt();
                item.merged = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        } catch (IllegalArgumentException ex) {
            // An unknown status name makes valueOf throw, and that failure is reported as
            // IOException.
            throw new IOException(ex);
        }
    }

    synchronized void writeTo(
            Context context,
            String filename
    ) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.merged);
                out.writeUTF(item.status.name());
            }
        }
    }

}
