package com.mivorio.dev634306.app653003;

import android.text.Html;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from the status page of its (Shoutcast) server, "/7.html", whose
 * body is "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
 * song title". The server gives that page only to browsers, hence the User-Agent.
 */
class HtmlLoadTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * onStatus hears, on the loading thread, the stream's address with the HTTP code of its page,
     * or -1 when the page can't be read, -2 when the task was cancelled, -3 when the page makes no
     * sense. onTrackInfoLoaded then hears the result on the main thread, null on failure.
     */
    interface Listener {
        void onStatus(String url, int code);

        void onTrackInfoLoaded(TrackInfo info);
    }

    private final Listener listener;

    HtmlLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        TrackInfo info = new TrackInfo();
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                String page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
                code = connection.getResponseCode();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.serverStatus = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = isCancelled() ? -2 : -1;
            info = null;
        } catch (RuntimeException e) {
            code = -3;
            info = null;
        }
        listener.onStatus(urls[0], code);
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
