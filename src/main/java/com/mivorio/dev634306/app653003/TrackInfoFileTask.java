package com.mivorio.dev634306.app653003;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's tags.
 */
class TrackInfoFileTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    TrackInfoFileTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        return TrackMetadata.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
