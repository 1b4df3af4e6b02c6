/*
 * Keeps every audio cache entry in one HashMap behind the AudioCacheStore calls. Getters fall back
 * to a fresh CacheItem for a missing key and never store it. Every setter goes through putItem, so
 * the first write to a key creates its entry. Only status changes reach the single registered
 * listener. The map travels to files and services as a Parcel: a count, then five fields per
 * entry, which the CREATOR reads back in the same order.
 */
package com.pritador.siren.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a map from the URI the audio came from to its CacheItem. Writes to an unknown
 * URI add it, and reads of an unknown URI give the neutral values.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();

    private StatusListener statusListener;

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A new neutral item on each miss, so changing what a miss returns neither adds the key
        // nor affects other callers.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getFileName(String key) {
        // An empty path, as for an unknown key, gives an empty name.
        return new File(getFilePath(key)).getName();
    }

    /**
     * A new, unused path in the cache dir on each call. The file itself is not created.
     */
    @Override
    public String generatePath(String key) {
        // The key plays no part in the path; the name is a random UUID.
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    /**
     * Android points java.io.tmpdir at the app's own cache dir.
     */
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    private CacheItem putItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        // The item is created before the comparison, so setting NONE on an unknown key adds it
        // without telling the listener.
        CacheItem item = putItem(key);
        if (item.status == status)
            return;

        item.status = status;

        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    @Override
    public void setProgress(String key, int progress) {
        putItem(key).progress = progress;
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // Progress is stored first, so a listener woken by the status change already reads the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setFilePath(String key, String filePath) {
        putItem(key).filePath = filePath;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        putItem(key).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Entries go out in HashMap order, which the reader does not depend on since each entry
        // carries its own key; the boolean is written as 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // A map built here has no listener. Each key goes through putItem, so a key repeated
            // in the data keeps its last values.
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.putItem(source.readString());
                // An unknown status name makes valueOf throw IllegalArgumentException, which
                // AudioCacheLoader answers with ERROR.
                item.status = CacheItem.Status.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
