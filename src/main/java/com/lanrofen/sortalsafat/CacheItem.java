/*
 * Per-URI cache record holding a path, size, merged flag and status, which default to "", 0, false
 * and READY.
 */
package com.lanrofen.sortalsafat;

public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String path = "";
    int size;
    boolean merged;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }

}
