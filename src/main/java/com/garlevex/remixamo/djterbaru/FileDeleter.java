package com.garlevex.remixamo.djterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, in the background, and tells the callback
 * whether it did.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete() gives false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Called on the main thread.
        callback.onResult(deleted);
    }
}
