package com.mivorio.dev634306.app653003;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. For an asset track, uri is the file name under the playlist's folder in
 * the assets; otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable {

    /** Parsed from the track-type tokens of the screens' _track_types arrays ("asset", "stream", "remote"). */
    public enum TrackType {
        ASSET, STREAM, REMOTE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title, description, uri, artist, album, year;
    public TrackType type = TrackType.ASSET;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded to the cache; a live stream has no end. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Only a URL means something to whoever the track is shared with. */
    public boolean isSharable() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{title, description, uri, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[6]));
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
