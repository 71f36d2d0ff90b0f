/*
 * Downloads requested files one at a time and reports each step to local receivers. The
 * IntentService runs onHandleIntent on a single worker thread, so requests wait in a queue. Cancel
 * requests arrive on the main thread in onStartCommand and are kept in a concurrent set. The
 * worker checks that set before it starts a download and after every read. Each broadcast copies
 * all of the request's extras, plus any progress or error extras added so far.
 */
package com.garlevex.remixamo.djterbaru;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request after another, and refuses an
 * answer of one of the UNACCEPTABLE_MIME_TYPES. Each broadcast carries the request's extras:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the
 * download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Action and broadcast names start with PREFIX, and extra keys start with EXTRA, so senders
     * and receivers must build the same strings.
     */
    private static final String PREFIX = "com.garlevex.remixamo.djterbaru.FileDownloader.";
    private static final String EXTRA = "com.garlevex.remixamo.djterbaru.extra.";

    /**
     * The main thread adds to this set and the worker removes from it. A mark stays until a
     * request for that URI checks it, so a cancel for a URI that is not yet queued stops its next
     * request.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any intent is handled, because broadcast() uses it on the worker
        // thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, as the download it stops may be running on the worker thread.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is still passed to super, which queues it, so onHandleIntent must
        // ignore it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // remove() both tests and clears the mark, so one cancel stops one request.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code other than 200, such as 206 or 404, goes to the catch below, which deletes
            // the file and broadcasts ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes ""
            // and is refused only if the list holds "".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused " + mimeType + " from " + fromUri);
            }
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1 while
            // PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The stream is closed before delete so that no writes remain open on the
                    // partial file.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // These extras are put on the request itself, so the DOWNLOADED or ERROR
                    // broadcast that follows carries the last counts.
                    intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    intent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", intent);
                }
            } finally {
                in.close();
                out.close();
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            file.delete();
            // The message may be null.
            intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
