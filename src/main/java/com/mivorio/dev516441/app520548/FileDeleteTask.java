package com.mivorio.dev516441.app520548;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it: true when every file is gone (a missing one counts).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = path != null ? new File(path) : null;
            if (file != null && file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
