/*
 * Plain JUnit tests of AudioCacheMap alone. They cover neutral reads of unknown keys, listener
 * calls limited to real status changes, and fresh unwritten paths from generatePath.
 */
package com.pritador.siren.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheMapTest {
    @Test
    public void unknownUrisReadNeutralAndWritesAddThem() {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.hasItem("uri"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("uri"));
        assertEquals("", map.getFilePath("uri"));
        assertFalse(map.isDownloaded("uri"));
        // Checked again after the reads, which must not have added the key.
        assertFalse(map.hasItem("uri"));

        map.setProgress("uri", 5);
        assertTrue(map.hasItem("uri"));
    }

    @Test
    public void listenerHearsOnlyChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setStatusListener((key, status) -> heard.add(key + " " + status));

        map.setStatus("uri", CacheItem.Status.QUEUED);
        // The repeat and the setProgressStatus with the same status are both silent, so only two
        // calls are heard.
        map.setStatus("uri", CacheItem.Status.QUEUED);
        map.setProgressStatus("uri", 50, CacheItem.Status.QUEUED);
        map.setStatus("uri", CacheItem.Status.ERROR);

        assertEquals(Arrays.asList("uri QUEUED", "uri ERROR"), heard);
    }

    @Test
    public void generatesAFreshPathInTheCacheDirEachCall() {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.generatePath("uri");
        assertNotEquals(first, map.generatePath("uri"));
        // The parent is the cache dir whatever the key, and the path is only a name, so no file
        // exists yet.
        assertEquals(map.getCacheDirPath(), new File(first).getParent());
        assertFalse(new File(first).exists());
    }
}
