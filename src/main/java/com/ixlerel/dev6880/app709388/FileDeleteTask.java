/*
 * Deletes the given paths on a background thread, then reports one combined result to the callback
 * on the main thread.
 */
package com.ixlerel.dev6880.app709388;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so every path is still tried; one false
            // makes the result false, and no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
