/*
 * Saves the cache index carried by the intent to the app-private file named by FILENAME, then
 * broadcasts the outcome. IntentService handles requests one at a time on a worker thread, so two
 * saves by this service never write at once.
 */
package com.mivorio.dev634306.app653003;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE index to the app file FILENAME and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev634306.app653003.extra.AUDIO_CACHE");
        String result = "SAVED";
        // The old index stays whole until the new one is completely written.
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        FileOutputStream out = null;
        try {
            // startWrite writes to a new file. finishWrite swaps it in, while failWrite discards
            // it and leaves the old index in place.
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.write(data);
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, and FILENAME tells receivers which index the result
        // belongs to.
        Intent broadcast = new Intent("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
