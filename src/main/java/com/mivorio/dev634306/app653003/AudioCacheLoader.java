package com.mivorio.dev634306.app653003;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Reads the cache index file FILENAME with a CacheLoadTask, which broadcasts LOADED or ERROR. */
public class AudioCacheLoader extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new CacheLoadTask(this, startId).execute(intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
