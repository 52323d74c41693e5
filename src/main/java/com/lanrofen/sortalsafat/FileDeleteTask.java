package com.lanrofen.sortalsafat;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask
        extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onResult(boolean success);

    }

    private final DeleteCallback callback;

    public FileDeleteTask(
            DeleteCallback callback
    ) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(
            String... paths
    ) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(
            Boolean success
    ) {
        callback.onResult(success);
    }

}
