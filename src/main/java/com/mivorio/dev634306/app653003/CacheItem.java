package com.mivorio.dev634306.app653003;

/**
 * One entry of the audio cache index: whether a downloaded copy exists, the state of its
 * download or playback, the file name in the cache folder and the stored play position.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    String fileName = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
