/*
 * Operations a cache offers: request a download, delete an item, and ask whether a URI has an
 * entry or is cached, and what its path and file name are.
 */
package com.lanrofen.sortalsafat;

public interface CacheController {

    interface StatusListener {

        void onStatusChanged(
                String fromUri,
                CacheItem.Status status
        );

    }

    boolean requestDownload(
            String fromUri
    );

    boolean deleteItem(
            String fromUri
    );

    boolean hasItem(
            String fromUri
    );

    boolean isCached(
            String fromUri
    );

    String getItemPath(
            String fromUri
    );

    String getItemName(
            String fromUri
    );

}
