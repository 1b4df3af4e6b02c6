package com.pritador.siren.sounds;

/**
 * Read and write access to the audio cache, keyed by the URI the audio came from.
 */
public interface AudioCacheStore {
    /**
     * Hears every status that changes, with the key of the item that changed.
     */
    interface StatusListener {
        void onStatusChanged(String filePath, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String generatePath(String key);

    /**
     * Named apart from Context.getCacheDir(), which returns a File, since AudioCacheService is both.
     */
    String getCacheDirPath();

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);
}
