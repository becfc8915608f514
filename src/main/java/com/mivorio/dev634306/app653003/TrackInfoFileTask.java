package com.mivorio.dev634306.app653003;

/**
 * Reads a track's tags: an asset track's from its AssetFileDescriptor, a remote one's from its URL
 * (see TrackMetadata.read).
 */
class TrackInfoFileTask extends TrackInfoTask<Object, TrackMetadata> {
    private final TrackMetadataListener listener;

    TrackInfoFileTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... sources) {
        return TrackMetadata.read(sources[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
