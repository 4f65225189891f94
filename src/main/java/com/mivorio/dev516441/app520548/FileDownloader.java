/*
 * An IntentService that downloads a URL to a file on its worker thread and reports each stage as a
 * local broadcast that copies the extras of the request intent. onHandleIntent reads the request
 * extras. downloadFile resolves the target file, holds a Wi-Fi lock, opens the connection through
 * HttpUtils and saves the stream with a ProgressReporter. Cancel intents are matched in
 * onStartCommand on the main thread against the fromUri and timestamp of the running job. A match
 * sets the volatile cancelled flag and the reporter's stopped flag, which onProgress hands back to
 * HttpUtils.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous downloads. Progress and
 * results are broadcast as {@link Intent}s through a {@link LocalBroadcastManager}.
 */
public class FileDownloader extends IntentService {

    /**
     * Written from onStartCommand or onDestroy and read by the worker thread once downloadFile
     * returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Source URI and timestamp of the job last started in onHandleIntent, read by onStartCommand
     * on the main thread to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced by downloadFile for each job; cancellation reaches a running transfer through its
     * stopped flag.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before the service goes away, so a transfer still running sees stopped at
        // its next progress callback.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand before being queued, so the
        // worker has nothing left to do for them.
        if ("com.mivorio.dev516441.app520548.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the ordering check that onStartCommand
        // applies to cancel requests.
        timestamp = intent.getLongExtra("com.mivorio.dev516441.app520548.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev516441.app520548.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI here.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // Cancellation wins even when a file came back. A null file means downloadFile already
        // sent an ERROR broadcast, so nothing more is sent.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // This runs on the main thread before IntentService queues the intent, so it can
                // interrupt a download already in progress on the worker.
                if (action.equals("com.mivorio.dev516441.app520548.FileDownloader.action.CANCEL")) {
                    final String requestedUri =
                            intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");
                    final long requestTimestamp =
                            intent.getLongExtra("com.mivorio.dev516441.app520548.extra.TIMESTAMP", 0);

                    // If the current download job starts after the cancel request, ignore the
                    // cancel request
                    final boolean timestampOk =
                            requestTimestamp == 0  // No timestamp
                                    || timestamp == 0  // No timestamp
                                    || requestTimestamp >= timestamp;
                    // Because && binds tighter than ||, a null URI cancels whatever runs
                    // regardless of timestamp, while an empty URI never matches. For example, if
                    // the job started with timestamp 1000, a cancel stamped 900 fails 900 >= 1000
                    // and is ignored, but one stamped 1200 cancels it.
                    if (requestedUri == null || requestedUri.length() > 0 &&
                            requestedUri.equals(fromUri) && timestampOk) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.stopped = true;
                        }
                        sendCancelled(fromUri, intent);
                        // Stopping the service leads to onDestroy, which sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel intents included, is still passed on to IntentService, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a file from the web
     */
    private File downloadFile(
            final String fromUri,
            final String toPath,
            final String acceptHeader,
            final Collection<String> unacceptableMimeTypes,
            final boolean overwrite,
            final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);
        if (targetFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }

            targetFile = new File(targetFile, filename);
        }

        // An existing file is returned without touching the network and no DOWNLOADING broadcast
        // is sent, yet onHandleIntent still reports it as downloaded.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        // Keeps the Wi-Fi radio up while the transfer runs.
        final WifiLock wifiLock = ((WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock. A
                // failed acquire is only logged, and the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String filePath = targetFile.getAbsolutePath();
            sendDownloading(fromUri, filePath, originalIntent);

            // Each reporter gets a copy of the request intent, so progress broadcasts carry its
            // extras.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // If HttpUtils returns no connection, nothing is written, but the target file is still
            // returned as if downloaded.
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // Using an IOException subtype sends a rejected content type through the same
                    // catch and ERROR broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.saveToFile(connection, targetFile, progressReporter);
            }
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Release runs on every exit path, success, error or exception alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Each broadcast first copies all extras of the request and then overwrites the keys it owns,
     * so receivers can match it to their request.
     */
    private void sendDownloading(String downloadingFrom, String downloadingTo,
                                 Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", downloadingFrom);
        intent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", downloadingTo);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String downloadedFrom, String downloadedTo,
                                Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", downloadedFrom);
        intent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", downloadedTo);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE is null when the caught exception had no message.
     */
    private void sendError(String downloadingFrom, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", downloadingFrom);
        intent.putExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from onStartCommand when a cancel matches, and from onHandleIntent when the worker
     * returns from a cancelled job.
     */
    private void sendCancelled(String downloadingFrom, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", downloadingFrom);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener handed to HttpUtils.saveToFile, which learns the total size and is asked for a
     * buffer size and told of progress.
     */
    final class ProgressReporter implements HttpUtils.ProgressListener {
        private Intent originalIntent;
        private long totalBytes;
        private String fromUri;
        boolean stopped;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size but never below 2 MiB. For example, 100 MiB gives 5
            // MiB, while 10 MiB gives 0.5 MiB and so 2 MiB; before setTotalBytes the total is 0,
            // which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            if (!stopped) {
                sendProgress(fromUri, originalIntent, bytesTransferred, totalBytes);
            }
            // Returns true once stopped, and no further PROGRESS broadcast is sent after that.
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * PROGRESS carries the bytes done and the total; the total stays 0 until setTotalBytes is
         * called.
         */
        private void sendProgress(String fromUri, Intent originalIntent,
                                  long progressBytes, long totalBytes) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
