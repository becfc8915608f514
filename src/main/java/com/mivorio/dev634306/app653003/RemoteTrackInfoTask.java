package com.mivorio.dev634306.app653003;

/**
 * Reads the tags of a remote (not live) track from its URL.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    RemoteTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        return TrackMetadata.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
