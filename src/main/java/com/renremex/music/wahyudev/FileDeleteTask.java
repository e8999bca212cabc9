/*
 * Deletes files on a background thread. The combined result is then delivered to the callback on
 * the UI thread in onPostExecute.
 */
package com.renremex.music.wahyudev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the UI thread and reports whether all of them are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted, and one failed delete still lets the
            // loop try the rest. An empty argument list yields true.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
