/*
 * Downloads over HTTP to a local file on the IntentService worker and reports each stage by local
 * broadcast: CANCELLED, DOWNLOADED, DOWNLOADING, PROGRESS or ERROR. CANCEL intents bypass the
 * queue. onStartCommand records a cancel time per URI in cancelTimes, and isCancelled compares it
 * with the request's TIMESTAMP before starting and between reads. An existing file counts as done
 * unless OVERWRITE is set, and a listed MIME type is refused. A cancelled or failed download
 * deletes its file.
 */
package com.brivario.nissasabyan;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is not queued behind the downloads it is meant to stop.
        if (intent != null && "com.brivario.nissasabyan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");

            if (fromUri != null) {
                // Without a TIMESTAMP the cancel is stamped now, so it covers every request
                // stamped earlier; a later cancel for the same URI replaces the stored time.
                cancelTimes.put(fromUri, intent.getLongExtra("com.brivario.nissasabyan.extra.TIMESTAMP", System.currentTimeMillis()));
            }

            // Returning here keeps the cancel out of the worker queue and out of onHandleIntent.
            return START_NOT_STICKY;
        }

        // Other intents go to IntentService, which queues them for onHandleIntent one at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.brivario.nissasabyan.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.brivario.nissasabyan.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, so any recorded cancel for the URI stops the request.
        long requestTime = intent.getLongExtra("com.brivario.nissasabyan.extra.TIMESTAMP", 0);

        // Checked before the file or the network is touched, so a request still queued when its
        // cancel arrives never starts.
        if (isCancelled(fromUri, requestTime)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File file = new File(toPath);

        // Without OVERWRITE, any file already at toPath is reported DOWNLOADED at once, with no
        // network access.
        if (!intent.getBooleanExtra("com.brivario.nissasabyan.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }

        // DOWNLOADING is sent before the connection is opened.
        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        boolean cancelled = false;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String acceptHeader = intent.getStringExtra("com.brivario.nissasabyan.extra.ACCEPT_HEADER");

            // Must be set before getContentType below, which connects and sends the request.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // The type is compared without its parameters ("text/html; charset=utf-8").
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brivario.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES");

            // Example: a Content-Type of "Text/HTML; charset=utf-8" becomes "text/html", so the
            // list must hold lower-case types without parameters.
            if (contentType != null && unacceptable != null &&
                unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + contentType + " from " + fromUri);
                // The return still runs the finally block, and no output file has been opened yet,
                // so nothing is written or deleted.
                return;
            }

            // getContentLength is -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgressTime = 0;

            // Opening the FileOutputStream creates or truncates the file; both streams are closed
            // before the branch below runs.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before its write, so the bytes of that read are
                    // not written and the cancel takes effect within one read.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // Each PROGRESS updates the notification, so they are spaced out.
                    long now = System.currentTimeMillis();

                    // Example: chunks at 0, 200 and 600 ms send PROGRESS at 0 and 600 ms only; the
                    // last PROGRESS may trail the total, and DOWNLOADED follows.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;

                        Intent progressIntent = newBroadcast("PROGRESS", intent);
                        progressIntent.putExtra("com.brivario.nissasabyan.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.brivario.nissasabyan.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }

            if (cancelled) {
                // A partial file would later pass for a finished download.
                file.delete();
                broadcast("CANCELLED", intent);
            }
            else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Covers a malformed URL, a failed connection and an HTTP error status raised by
            // getInputStream; with OVERWRITE this also deletes the older file even when no byte
            // was written.
            file.delete();

            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early return for an unacceptable type.
                connection.disconnect();
            }
        }
    }

    /**
     * A cancel applies to requests stamped no later than itself, so it cannot stop a later
     * download of the same URI.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        // Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not 1001. Entries
        // are never removed, so a cancel keeps stopping older-stamped requests.
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;

        return cancelTime != null && cancelTime >= requestTime;
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent broadcastIntent = new Intent("com.brivario.nissasabyan.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FROM_URI, TO_PATH and anything else
        // the sender attached.
        broadcastIntent.putExtras(request);

        return broadcastIntent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent errorIntent = newBroadcast("ERROR", request);
        errorIntent.putExtra("com.brivario.nissasabyan.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    // Cancel time by source URI, written on the main thread and read on the worker.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
}
