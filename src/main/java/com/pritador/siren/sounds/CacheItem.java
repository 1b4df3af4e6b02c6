package com.pritador.siren.sounds;

/**
 * One cached audio file: where it is stored, how far its download got and whether it is on disk.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    public int progress;
    public String filePath = "";
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
