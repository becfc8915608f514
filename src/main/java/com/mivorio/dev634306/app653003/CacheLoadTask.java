/*
 * Loads one cache index file off the main thread for the AudioCacheLoader service and reports the
 * outcome. doInBackground parses the file into an AudioCacheMap. onPostExecute broadcasts LOADED
 * or ERROR with the file name and the map, then asks the service to stop for this start id.
 */
package com.mivorio.dev634306.app653003;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache index file for AudioCacheLoader. A missing file is an empty cache; an unreadable
 * one gives ERROR. The loader stops once its last task has reported.
 */
final class CacheLoadTask extends AsyncTask<String, Void, AudioCacheMap> {
    private final AudioCacheLoader loader;
    private final int startId;
    /**
     * Set by doInBackground so that the broadcast sent on the main thread can name the file; only
     * the first argument is read.
     */
    private String fileName;

    CacheLoadTask(AudioCacheLoader loader, int startId) {
        this.loader = loader;
        this.startId = startId;
    }

    @Override
    protected AudioCacheMap doInBackground(String... fileNames) {
        fileName = fileNames[0];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(loader.getFileStreamPath(fileName)).openRead()))) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // Null marks a failed read, and onPostExecute turns it into the ERROR broadcast.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioCacheMap map) {
        Intent broadcast = new Intent("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev634306.app653003.extra.AUDIO_CACHE", map);
        loader.sendBroadcast(broadcast);
        loader.stopSelf(startId);
    }
}
