package com.mivorio.dev634306.app653003;

/**
 * Reads the tags of a remote (not live) track from its URL.
 */
class RemoteTrackInfoTask extends TrackInfoFileTask {
    RemoteTrackInfoTask(TrackMetadataListener listener) {
        super(listener);
    }
}
