/*
 * Drives AudioCacheService end to end through ServiceHost, which sends its start intents, starts
 * each helper service asked for and settles the main looper. A local HttpServer on a free port
 * serves the audio. slow.mp3 stalls halfway until the release latch opens. missing.mp3 gets a 404,
 * and other paths return "audio of" plus the path, as text/html for .html paths and audio/mpeg
 * otherwise. Each test reads the store through the bound binder and checks the recorded
 * broadcasts, either by action with the package prefix stripped or as the STATUS_CHANGE history of
 * one URI.
 */
package com.pritador.siren.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Runs the jobs through ServiceHost, as the app starts and binds AudioCacheService, against an
 * HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the stalled slow.mp3 handler does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("missing.mp3")) {
                    // Length -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.endsWith("slow.mp3")) {
                    // Half the audio, then nothing until the test releases it.
                    exchange.sendResponseHeaders(200, 2 * 65536);
                    // The declared 131072 bytes keep the client reading for the second half
                    // instead of seeing the body end.
                    out.write(new byte[65536]);
                    out.flush();
                    release.await();
                    out.write(new byte[65536]);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag when the wait is cut off.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Opening the latch first lets a handler still waiting in slow.mp3 finish before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    private static List<String> actions(ServiceHost host) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts())
            actions.add(intent.getAction().replace("com.pritador.siren.sounds.", ""));
        return actions;
    }

    /**
     * Only STATUS_CHANGE broadcasts whose FILE extra is this URI, in the order sent, so a test
     * sees the status history of one item.
     */
    private static List<String> statuses(ServiceHost host, String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts())
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra("com.pritador.siren.sounds.extra.FILE")))
                statuses.add(intent.getStringExtra("com.pritador.siren.sounds.extra.STATUS"));
        return statuses;
    }

    @Test
    public void downloadsAudioIntoTheCache() throws Exception {
        // The autoplay word on the first step becomes the AUTOPLAY extra set to true, which the
        // DOWNLOADED reply for a.mp3 must echo.
        ServiceHost host = new ServiceHost();
        host.step("DOWNLOAD " + base + "a.mp3 autoplay");
        host.step("DOWNLOAD " + base + "b.mp3");

        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(host, base + name));
            assertTrue(host.store.isDownloaded(base + name));
            assertArrayEquals(("audio of /" + name).getBytes(), Files.readAllBytes(new File(host.store.getFilePath(base + name)).toPath()));
        }
        assertTrue(actions(host).containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED")));
        // indexOf finds the first DOWNLOADED broadcast, the one for a.mp3, as each step settles
        // before the next starts.
        Intent downloaded = host.broadcasts().get(actions(host).indexOf("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(downloaded.getBooleanExtra("com.pritador.siren.sounds.extra.AUTOPLAY", false));
        assertEquals(host.store.getFilePath(base + "a.mp3"), downloaded.getStringExtra("com.pritador.siren.sounds.extra.TO_PATH"));
    }

    @Test
    public void servesCachedAudioWithoutDownloadUnlessOverwritten() {
        ServiceHost host = new ServiceHost();
        host.step("DOWNLOAD " + base + "a.mp3");
        String firstPath = host.store.getFilePath(base + "a.mp3");

        // The file is on disk now, so no second FileDownloader starts and the item turns READY.
        host.step("DOWNLOAD " + base + "a.mp3");
        assertEquals(1, host.started.size());
        assertTrue(actions(host).contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, host.store.getStatus(base + "a.mp3"));

        // overwrite forces a new path and a new helper, ending in DOWNLOADED.
        host.step("DOWNLOAD " + base + "a.mp3 overwrite");
        assertEquals(2, host.started.size());
        assertNotEquals(firstPath, host.store.getFilePath(base + "a.mp3"));
        assertTrue(new File(host.store.getFilePath(base + "a.mp3")).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, host.store.getStatus(base + "a.mp3"));
    }

    @Test
    public void reportsRefusedAndFailedDownloads() {
        ServiceHost host = new ServiceHost();
        // page.html comes back as text/html and missing.mp3 as a 404. Both must end in ERROR, with
        // downloaded false and no file left.
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            host.step("DOWNLOAD " + base + name);

            assertEquals(CacheItem.Status.ERROR, host.store.getStatus(base + name));
            assertFalse(host.store.isDownloaded(base + name));
            assertFalse(new File(host.store.getFilePath(base + name)).exists());
        }
        assertEquals(2, actions(host).stream().filter("AudioCache.broadcast.ERROR"::equals).count());
    }

    @Test
    public void reportsADownloadCutShort() throws Exception {
        ServiceHost host = new ServiceHost();
        // The step settles once a second passes with no new broadcast while the server is still
        // stalled halfway. This catches the item in DOWNLOADING with a partial file.
        host.step("DOWNLOAD " + base + "slow.mp3");
        File partial = new File(host.store.getFilePath(base + "slow.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADING, host.store.getStatus(base + "slow.mp3"));

        // Destroying the FileDownloader answers its request CANCELLED at once. The release
        // afterwards lets its blocked read return, see destroyed and delete the partial file.
        host.started.get(0).destroy();
        host.settle();
        release.countDown();

        assertEquals(CacheItem.Status.CANCELLED, host.store.getStatus(base + "slow.mp3"));
        assertTrue(actions(host).contains("FileDownloader.broadcast.CANCELLED"));
        // The deletion happens on the helper's worker thread, so it is polled up to 100 times at
        // 100 ms, ten seconds in all.
        for (int i = 0; i < 100 && partial.exists(); i++)
            Thread.sleep(100);
        assertFalse(partial.exists());
    }

    @Test
    public void deletesDownloadedAudioOnly() throws Exception {
        ServiceHost host = new ServiceHost();
        host.step("DOWNLOAD " + base + "a.mp3");
        String path = host.store.getFilePath(base + "a.mp3");

        // Deleting downloaded audio removes the file, clears downloaded and leaves the item READY,
        // announcing DELETED.
        host.step("DELETE " + base + "a.mp3");
        assertFalse(new File(path).exists());
        assertFalse(host.store.isDownloaded(base + "a.mp3"));
        assertEquals(CacheItem.Status.READY, host.store.getStatus(base + "a.mp3"));
        assertTrue(actions(host).contains("AudioCache.broadcast.DELETED"));

        // Not downloaded any more: refused.
        assertFalse(((AudioCacheService) host.store).deleteAudio(base + "a.mp3"));

        // A folder that is not empty can't be deleted.
        File folder = new File(host.store.getCacheDirPath(), "folder");
        new File(folder, "inside").mkdirs();
        host.store.setFilePath(base + "folder", folder.getPath());
        host.store.setDownloaded(base + "folder", true);
        // File.delete fails on the non-empty directory, so the service answers ERROR naming this
        // path and leaves downloaded true.
        host.step("DELETE " + base + "folder");
        Intent error = host.broadcasts().get(host.broadcasts().size() - 1);
        assertEquals("com.pritador.siren.sounds.AudioCache.broadcast.ERROR", error.getAction());
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra("com.pritador.siren.sounds.extra.ERROR_MESSAGE"));
        assertTrue(host.store.isDownloaded(base + "folder"));

        // A deletion that ends after the service is destroyed still deletes, without a crash.
        host.step("DOWNLOAD " + base + "b.mp3");
        File b = new File(host.store.getFilePath(base + "b.mp3"));
        List<Runnable> deletions = new ArrayList<>();
        // Queued AsyncTask work is collected instead of run, so the service can be destroyed
        // before the delete happens.
        ShadowPausedAsyncTask.overrideExecutor(deletions::add);
        host.controller.withIntent(new Intent("com.pritador.siren.sounds.AudioCache.action.DELETE")
                .putExtra("com.pritador.siren.sounds.extra.FROM_URI", base + "b.mp3")).startCommand(0, 1);
        host.controller.destroy();
        // The file deletion happens here, and settle then delivers its result on the main looper
        // to the destroyed service.
        deletions.forEach(Runnable::run);
        host.settle();
        assertFalse(b.exists());
    }

    @Test
    public void savesAndLoadsTheCacheMap() {
        ServiceHost host = new ServiceHost();
        // With the empty name the step sends no FILENAME extra, since split drops the trailing
        // empty word. The service therefore uses the default file checked below.
        for (String file : new String[]{"named.dat", ""}) {
            host.store.setFilePath(base + "a.mp3", "/cache/a");
            host.store.setDownloaded(base + "a.mp3", true);
            host.store.setProgressStatus(base + "a.mp3", 40, CacheItem.Status.DOWNLOADING);
            host.step("SAVE_CACHE " + file);

            // Changes made after the save must be undone by the load: b disappears and a returns
            // to DOWNLOADING, 40, /cache/a, downloaded.
            host.store.setStatus(base + "b.mp3", CacheItem.Status.QUEUED);
            host.store.setStatus(base + "a.mp3", CacheItem.Status.ERROR);
            host.step("LOAD_CACHE " + file);

            assertFalse(host.store.hasItem(base + "b.mp3"));
            CacheItem item = host.store.getItem(base + "a.mp3");
            assertEquals(CacheItem.Status.DOWNLOADING, item.status);
            assertEquals(40, item.progress);
            assertEquals("/cache/a", item.filePath);
            assertTrue(item.downloaded);
        }
        String fallback = "com.pritador.siren.sounds_cache.dat";
        assertTrue(host.app.getFileStreamPath(fallback).exists());
        assertEquals(fallback, host.broadcasts().get(host.broadcasts().size() - 1).getStringExtra("com.pritador.siren.sounds.extra.FILENAME"));
        assertTrue(actions(host).containsAll(Arrays.asList("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED")));

        // The loaded map keeps broadcasting its status changes.
        host.store.setStatus(base + "a.mp3", CacheItem.Status.READY);
        host.settle();
        assertEquals("READY", statuses(host, base + "a.mp3").get(statuses(host, base + "a.mp3").size() - 1));

        // A file never written makes readAllBytes fail in AudioCacheLoader, and the last broadcast
        // must be the service's ERROR.
        host.step("LOAD_CACHE missing.dat");
        assertEquals("AudioCache.broadcast.ERROR", actions(host).get(actions(host).size() - 1));
    }

    @Test
    public void queuesALoadAskedForDuringASave() {
        ServiceHost host = new ServiceHost();
        // Both commands arrive before any helper runs. Only the saver is started, and the load
        // waits until the save is answered.
        host.controller.withIntent(new Intent("com.pritador.siren.sounds.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        host.controller.withIntent(new Intent("com.pritador.siren.sounds.AudioCache.action.LOAD_CACHE")).startCommand(0, 2);

        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(null, shadowOf(host.app).peekNextStartedService());

        // The captured intent is put back so settle starts the saver as a real instance. Its SAVED
        // reply then lets the queued loader start.
        host.app.startService(save);
        host.settle();
        assertEquals(AudioCacheLoader.class.getName(), host.started.get(1).get().getClass().getName());
        // Each helper reply is followed by the service's own broadcast, with the save finished
        // before the load.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), actions(host));
    }

    @Test
    public void savesOnShutdownToTheLoadedFile() {
        ServiceHost host = new ServiceHost();
        host.step("SAVE_CACHE shutdown.dat");
        host.step("LOAD_CACHE shutdown.dat");

        // Destroying the service starts one more save, aimed at the file last loaded.
        host.controller.destroy();
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("shutdown.dat", save.getStringExtra("com.pritador.siren.sounds.extra.FILENAME"));
    }

    @Test
    public void boundClientReadsAndSetsItemsAndHearsStatusChanges() {
        ServiceHost host = new ServiceHost();
        List<String> heard = new ArrayList<>();
        // Only the two status changes are heard; progress, setFilePath and setDownloaded never
        // reach the listener.
        host.store.setStatusListener((key, status) -> heard.add(key + " " + status));

        host.store.setProgressStatus("uri", 10, CacheItem.Status.DOWNLOADING);
        host.store.setFilePath("uri", host.store.getCacheDirPath() + "/x.mp3");
        host.store.setDownloaded("uri", true);
        host.store.setStatus("uri", CacheItem.Status.DOWNLOADED);

        assertEquals(Arrays.asList("uri DOWNLOADING", "uri DOWNLOADED"), heard);
        assertEquals(10, host.store.getItem("uri").progress);
        // getFileName is the last segment of the path set above.
        assertEquals("x.mp3", host.store.getFileName("uri"));
        assertTrue(host.store.hasItem("uri") && host.store.isDownloaded("uri"));
    }
}
