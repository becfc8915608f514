package com.mivorio.dev634306.app653003;

/**
 * Hears a track's tags, on the main thread; null when they could not be read.
 */
interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
