/*
 * Downloads one URL to a local file on a worker thread and reports through local broadcasts. It
 * sends DOWNLOADING first, then PROGRESS at most once per interval, then DOWNLOADED or ERROR.
 * Every broadcast copies the request's extras, so receivers can match it to its source and target.
 * A failed download deletes the partial file.
 */
package com.lanrofen.sortalsafat;

import android.app.IntentService;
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

public class FileDownloader
        extends IntentService {

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The new intent takes all extras of request, including any progress or error extras already
     * put on a copy of it.
     */
    private void broadcast(
            Intent request,
            String action
    ) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(
            Intent intent
    ) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lanrofen.sortalsafat.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.lanrofen.sortalsafat.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast(intent, "com.lanrofen.sortalsafat.FileDownloader.broadcast.DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 goes to the ERROR path.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException(responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Only the media type is compared, so "audio/mpeg; charset=x" becomes "audio/mpeg". A
            // missing Content-Type gives "", which is rejected only if the list contains an empty
            // string.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            if (unacceptables != null && unacceptables.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // This is -1 when the server sends no length, and it is passed on in PROGRESS as is.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports. After that,
                    // a chunk reports only if 500 ms have passed since the last report.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.lanrofen.sortalsafat.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.lanrofen.sortalsafat.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, "com.lanrofen.sortalsafat.FileDownloader.broadcast.PROGRESS");
                    }
                }
            }
            broadcast(intent, "com.lanrofen.sortalsafat.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | RuntimeException ex) {
            // RuntimeException is caught too, for example a ClassCastException when the URL does
            // not open an HTTP connection. In both cases the partial file is removed.
            file.delete();
            Intent error = new Intent(intent);
            error.putExtra("com.lanrofen.sortalsafat.extra.ERROR_MESSAGE", ex.toString());
            broadcast(error, "com.lanrofen.sortalsafat.FileDownloader.broadcast.ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
