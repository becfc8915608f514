package com.mivorio.dev634306.app653003;

/**
 * A live stream's status as its server's status page gives it (see HtmlLoadTask). serverStatus is
 * 0 when the stream is down.
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /** The one "no data" instance; callers compare with it by reference. */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
