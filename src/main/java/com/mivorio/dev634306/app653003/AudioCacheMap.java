/*
 * Keeps the audio cache index in memory as CacheItems keyed by track uri, in insertion order.
 * Setters go through item(), which creates a missing entry, while getters go through getItem(),
 * which never adds one. write and read define one binary layout, used both for the parcel and by
 * AudioCacheSaver for the index file, so the two must list the same fields in the same order.
 */
package com.mivorio.dev634306.app653003;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev634306.app653003.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index held in memory: CacheItems by uri. It is parcelled to and from the saver and
 * loader services, and written to the index file in the same form (see write and read).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    // The screens' cache tasks read and write it on a background thread.
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());
    /**
     * Only one listener is kept, and setting another replaces it. It is neither written nor
     * parcelled, so a map built by read starts without one.
     */
    private AudioCacheListener listener;

    /**
     * The get and the put are two separate map calls, so the block holds the map's lock across
     * both. Without it, two threads could each create an item for the same uri, and one thread's
     * fields would be lost.
     */
    private CacheItem item(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
            }
            return item;
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown uri gets CacheItem.empty() and the map is left unchanged.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev634306.app653003/cache/audio").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgress(String uri, int progress, CacheState state) {
        // Progress is stored before the state, so a listener notified by setState already sees the
        // new progress.
        setProgress(uri, progress);
        setState(uri, state);
    }

    @Override
    public void setState(String uri, CacheState state) {
        item(uri).state = state;
        // The listener runs on the calling thread, inside this setter.
        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // For example, the file name "x.mp3" gives "<cache directory>/x.mp3", while an empty name
        // gives "" rather than the folder itself.
        return fileName.length() == 0 ? "" : new File(getCacheDirectory(), fileName).getPath();
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    @Override
    public String createFileName(String uri) {
        // A random name keeps the track's extension, so players can still tell its format.
        String name = Uri.parse(uri).getLastPathSegment();
        // With dot > 0, an extension is kept only after a non-empty base name. "song.mp3" gives a
        // random UUID plus ".mp3", while ".mp3", or a uri with no path segment, gives the bare
        // UUID.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID() + (dot > 0 ? name.substring(dot) : "");
    }

    void write(DataOutput out) throws IOException {
        // Holding the lock keeps the count equal to the number of entries written. Each entry is
        // written as uri, file name, cached flag, state name and progress.
        synchronized (items) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map. A repeated uri reuses its item, so the
        // later fields win. An unknown state name makes valueOf throw IllegalArgumentException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw checked exceptions, so an IOException from the in-memory
            // stream is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        parcel.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(parcel.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
