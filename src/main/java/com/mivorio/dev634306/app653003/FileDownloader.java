/*
 * Runs HTTP downloads for a started service. Each start request either cancels the download for
 * FROM_URI or starts a thread that runs download. The shared downloads map ties each URI to its
 * live connection, and the copy loop and the error handler treat a missing or replaced entry as a
 * cancel. Results go through the main-thread Handler, which broadcasts them and stops the service
 * once no download is left.
 */
package com.mivorio.dev634306.app653003;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one thread per request, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A response that is not 200 or whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action with FROM_URI stops that download.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.mivorio.dev634306.app653003.extra.";
    private final Handler handler = new Handler();
    /**
     * Concurrent because download threads and the main thread all add, read and remove entries. A
     * second download of the same URI replaces the first one's entry, so the first then ends as
     * CANCELLED.
     */
    private final Map<String, HttpURLConnection> downloads = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.mivorio.dev634306.app653003.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Removing the entry is what the copy loop checks in order to stop, and it is what
            // marks the result CANCELLED.
            HttpURLConnection connection = downloads.remove(uri);
            if (connection != null) {
                connection.disconnect();
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(uri, intent);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(String uri, Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        Intent result = new Intent("com.mivorio.dev634306.app653003.FileDownloader.broadcast.DOWNLOADED");
        result.putExtra(EXTRA + "FROM_URI", uri);
        result.putExtra(EXTRA + "TO_PATH", file.getPath());
        HttpURLConnection connection = null;
        // Set only once the checks pass, so a failure before writing never deletes a file that was
        // already there.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Registered before the first network call, so a cancel can reach a download that is
            // still waiting for its response.
            downloads.put(uri, connection);
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(type);
            } else if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(file.getPath());
            }
            Intent downloading = new Intent("com.mivorio.dev634306.app653003.FileDownloader.broadcast.DOWNLOADING");
            // putExtras copies FROM_URI and TO_PATH from result into the progress broadcast.
            send(downloading.putExtras(result));
            byte[] buffer = new byte[8192];
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The map is checked after every read, so a cancel stops the copy before the next
                // write.
                for (int count; (count = in.read(buffer)) != -1 && downloads.get(uri) == connection; ) {
                    out.write(buffer, 0, count);
                }
            }
            // A loop that ended because the entry was removed or replaced takes the cancel path
            // below.
            if (downloads.get(uri) != connection) {
                throw new IOException("cancelled");
            }
            result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            // A failure counts as a cancel only when this connection's entry is gone or replaced.
            // A failure before the connection exists, such as a malformed URI, counts as ERROR.
            boolean cancelled = connection != null && downloads.get(uri) != connection;
            result.setAction("com.mivorio.dev634306.app653003.FileDownloader.broadcast." + (cancelled ? "CANCELLED" : "ERROR"));
            result.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri, e.getMessage()));
        } finally {
            if (connection != null) {
                // The two-argument remove leaves a newer download of the same URI in place.
                downloads.remove(uri, connection);
                connection.disconnect();
            }
        }
        // Sent after the finally block, so the map no longer holds this download when send checks
        // whether the service can stop.
        send(result);
    }

    /** Broadcasts from the main thread, where the last result also stops an idle service. */
    private void send(final Intent broadcast) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(broadcast);
                // Only final results may stop the service, and only when no other download is
                // registered.
                if (!broadcast.getAction().endsWith("DOWNLOADING") && downloads.isEmpty()) {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
