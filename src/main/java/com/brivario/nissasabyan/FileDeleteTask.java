/*
 * Deletes files on a background thread and reports one combined result to a callback on the main
 * thread.
 */
package com.brivario.nissasabyan;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Every path is tried even after a failure; the result is true only if each delete
        // succeeded, and true when no paths are given.
        boolean success = true;

        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback may touch views.
        callback.onComplete(success);
    }
}
