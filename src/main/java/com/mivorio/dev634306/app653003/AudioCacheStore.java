package com.mivorio.dev634306.app653003;

import com.mivorio.dev634306.app653003.CacheItem.CacheState;

/** The audio cache index, keyed by track uri. Setters create the entry of an unknown uri. */
public interface AudioCacheStore {
    interface AudioCacheListener {
        void onStateChanged(String uri, CacheState state);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    /** Stores the play position of the track. */
    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheState state);

    void setState(String uri, CacheState state);

    void setFileName(String uri, String fileName);

    void setCached(String uri, boolean cached);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheState getState(String uri);

    /** The file in the cache folder, or "" when the entry has no file name. */
    String getFilePath(String uri);

    String getFileName(String uri);

    /** A new file name for the uri, never used before. */
    String createFileName(String uri);
}
