/*
 * Runs an Android service that stands in front of an audio cache map and hands the heavy work to
 * other services. FileDownloader downloads audio, AudioCacheSaver saves the map and
 * AudioCacheLoader loads it; each reports back through broadcasts that three inner receivers,
 * registered in onCreate, turn into item status changes and AudioCache.* broadcasts. Save and load
 * progress is tracked in saving/savingFile and loading/loadingFile. A load asked for during a save
 * waits in pendingLoadFile until the saver reports. Apart from setStatusListener, the store
 * methods delegate to the cache field and return defaults once onDestroy has set it to null.
 */
package com.pritador.siren.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the file the current map came from; set only when the loader reports LOADED.
     * onDestroy saves back to it, and while it is still empty saveCache returns without saving.
     */
    String loadedFile = "";
    /**
     * A load that was asked for while a save was running; empty means none is waiting.
     */
    String pendingLoadFile = "";

    /**
     * Starts as a fresh map, is replaced by the map the loader sends back, and is set to null in
     * onDestroy; every delegating method checks it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Null means not registered: onCreate registers only when null, and onDestroy unregisters and
     * nulls it again.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private boolean saving;
    /**
     * Saver broadcasts count only when their FILENAME equals this; it also makes saveCache ignore
     * a repeat request for the file being saved.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;

    private boolean loading;
    /**
     * Loader broadcasts count only when their FILENAME equals this; loadCache ignores a second
     * request for the same name.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Outside listener told of each status change after the STATUS_CHANGE broadcast; kept on the
     * service, so it outlives a cache swap at load time.
     */
    private StatusListener statusListener;

    /**
     * Maps FileDownloader broadcasts onto item status. Events with a null or empty FROM_URI, or
     * for a URI the cache does not hold, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pritador.siren.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.pritador.siren.sounds.extra.TO_PATH");

                    // A DOWNLOADING status is set and also rebroadcast as an AudioCache
                    // DOWNLOADING event with the target path.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.pritador.siren.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.pritador.siren.sounds.extra.TO_PATH");

                    // The downloaded flag is what downloadAudio checks later to skip fetching the
                    // same URI again.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // Autoplay comes back from the download request (defaults to false), so the
                    // rebroadcast carries the caller's choice.
                    boolean autoplay = intent.getBooleanExtra("com.pritador.siren.sounds.extra.AUTOPLAY", false);

                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }

            if ("com.pritador.siren.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // A cancel only changes the item status; no AudioCache broadcast is sent for
                    // it here.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }

            if ("com.pritador.siren.sounds.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.pritador.siren.sounds.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message is forwarded in the FILE extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.pritador.siren.sounds.extra.FILE", errorMessage);

                        sendBroadcast(errorIntent);
                    } else {
                        // Without a message the bare ERROR broadcast goes out, with FILE set to an
                        // empty string.
                        broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Finishes a save. Each outcome acts only when the filename matches savingFile; it then clears
     * the saving state and starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pritador.siren.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);

                    // The saving flag must be false before loadCache runs, or loadCache would just
                    // put the file back into pendingLoadFile.
                    saving = false;
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        // Cleared even when loadCache returned early, for example because cache is
                        // null, so a waiting load is never retried.
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.pritador.siren.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.pritador.siren.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

        }
    }

    /**
     * Finishes a load, again only for a filename that matches loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pritador.siren.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {

                    loadedFile = filename;
                    // The whole map is swapped for the one the loader parceled back. The old map's
                    // listener does not carry over, so the same relay as in onCreate is attached
                    // again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pritador.siren.sounds.extra.AUDIO_CACHE");
                    // A waiting load for the file just loaded is dropped, so it does not run again
                    // after the next save.
                    if (filename.equals(pendingLoadFile))
                        pendingLoadFile = "";
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String filePath, CacheItem.Status status) {
                            broadcastStatus(filePath, status);

                            if (statusListener != null)
                                statusListener.onStatusChanged(filePath, status);
                        }
                    });

                    // LOADED is broadcast before loadingFile is cleared.
                    broadcastLoaded(filename);

                    loading = false;
                    loadingFile = "";
                }
            }

            if ("com.pritador.siren.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // CANCELLED from the loader is rebroadcast under the same AudioCache CANCELLED
                    // action that saver cancels use; FILENAME tells them apart.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            }

            if ("com.pritador.siren.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Binding hands out a ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes sure there is a usable map, attaches the status relay and registers the three
     * receivers; each registration is skipped if its receiver already exists.
     */
    @Override
    public void onCreate() {
        // EMPTY is compared by reference; a null or EMPTY cache is swapped for a new map before a
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change goes out first as a STATUS_CHANGE broadcast, then to the outside
        // listener if one is set.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String filePath, CacheItem.Status status) {
                broadcastStatus(filePath, status);

                if (statusListener != null)
                    statusListener.onStatusChanged(filePath, status);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritador.siren.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pritador.siren.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pritador.siren.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pritador.siren.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritador.siren.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pritador.siren.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pritador.siren.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);

            saving = false;
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritador.siren.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pritador.siren.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pritador.siren.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);

            loading = false;
            loadingFile = "";
        }
    }

    /**
     * From TIRAMISU on, the receiver is registered as not exported, so other apps cannot deliver
     * to it; older versions register without the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Unregisters the receivers and resets the progress state, then starts a final save and drops
     * the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // savingFile is reset before the save below, so saveCache does not treat it as a
            // repeat. The saver receiver is already gone, so that save's outcome is not seen here.
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // Saves to the file the map was loaded from; if nothing was loaded, loadedFile is empty
        // and saveCache does nothing.
        saveCache(loadedFile);

        if (cache != null)
            cache.setStatusListener(null);
        // After this, the delegating methods return their defaults (empty item, false, NONE, "").
        cache = null;
    }

    /**
     * Each action is checked on its own. SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * file name when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.pritador.siren.sounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
                fileName = "com.pritador.siren.sounds_cache.dat";

            this.saveCache(fileName);
        }

        if (action.equals("com.pritador.siren.sounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pritador.siren.sounds.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
                fileName = "com.pritador.siren.sounds_cache.dat";

            this.loadCache(fileName);
        }

        // OVERWRITE and AUTOPLAY default to false when absent.
        if (action.equals("com.pritador.siren.sounds.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pritador.siren.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pritador.siren.sounds.extra.AUTOPLAY", false);

            this.downloadAudio(fromUri, overwrite, autoplay);
        }

        if (action.equals("com.pritador.siren.sounds.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI");

            this.deleteAudio(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Returns CacheItem.empty() when there is no cache.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressStatus(key, progress, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public void setFilePath(String key, String filePath) {
        if (cache != null)
            cache.setFilePath(key, filePath);
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    @Override
    public String getCacheDirPath() {
        if (cache != null)
            return cache.getCacheDirPath();
        else
            return "";
    }

    /**
     * Returns false when the cache is gone, the URI is empty or there is no network; returns true
     * when the file is already cached or a download was started. Example: overwrite false, item
     * downloaded and file on disk gives READY plus ALREADY_IN_CACHE and no network check. If that
     * file has been removed from disk, the code falls through and downloads again.
     */
    public boolean downloadAudio(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null)
            return false;

        if (fromUri == null || fromUri.length() <= 0)
            return false;

        if (!overwrite) {
            if (cache.isDownloaded(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                final File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, toPath, autoplay);

                    return true;
                }
            }
        }

        // The network is checked only after the cache-hit path, so cached audio is still served
        // offline.
        if (!NetworkChecker.isAvailable())
            return false;

        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        final File cacheDir = new File(cache.getCacheDirPath());
        // The mkdirs result is not checked; it only makes sure the cache folder exists before a
        // path inside it is made.
        cacheDir.mkdirs();

        final String toPath = cache.generatePath(fromUri);
        // The path is stored in the item first, so the TO_PATH extra below is read back from the
        // cache.
        cache.setFilePath(fromUri, toPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.pritador.siren.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritador.siren.sounds.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.pritador.siren.sounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pritador.siren.sounds.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether the cache-hit shortcut above is skipped.
        intent.putExtra("com.pritador.siren.sounds.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMIME = new ArrayList<>();
        unacceptableMIME.add("text/html");
        intent.putStringArrayListExtra("com.pritador.siren.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIME);

        startService(intent);

        return true;
    }

    /**
     * Returns false when the cache is gone, the URI is empty, there is no network or the item is
     * not marked downloaded. Otherwise it returns true at once, even though the delete runs later
     * and may fail; an empty stored path also gives true with no change.
     */
    public boolean deleteAudio(final String fromUri) {
        if (cache == null)
            return false;

        if (fromUri == null || fromUri.length() <= 0)
            return false;

        if (!NetworkChecker.isAvailable())
            return false;

        if (!cache.isDownloaded(fromUri)) {
            return false;
        }

        final String filePath = cache.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            final File file = new File(filePath);
            if (file.exists()) {
                // FileDeleteTask deletes the file and reports through the callback; state changes
                // and broadcasts happen only then.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            // The service's own setters, as onDestroy may have cleared the cache.
                            setDownloaded(fromUri, false);
                            setStatus(fromUri, CacheItem.Status.READY);

                            broadcastDeleted(fromUri, filePath);
                        } else {
                            // On failure the ERROR broadcast carries a localized message naming
                            // the path, and the URI as FILE.
                            broadcastError(getString(R.string.unable_to_delete_file, filePath), fromUri);
                        }
                    }
                }).execute(filePath);
            } else {
                // The file is already gone from disk, so the state is reset right away and no
                // DELETED broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Each broadcast helper sends an implicit broadcast with the default category, which the
     * AudioCache.* listeners in the app pick up.
     */
    void broadcastAlreadyInCache(final String fromUri, final String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritador.siren.sounds.extra.TO_PATH", toPath);
        intent.putExtra("com.pritador.siren.sounds.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, and the URI goes in the FILE extra.
     */
    void broadcastStatus(final String fromUri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.STATUS", status.name());
        intent.putExtra("com.pritador.siren.sounds.extra.FILE", fromUri);

        sendBroadcast(intent);
    }

    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritador.siren.sounds.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri, final String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritador.siren.sounds.extra.TO_PATH", toPath);
        intent.putExtra("com.pritador.siren.sounds.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritador.siren.sounds.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    /**
     * Detailed ERROR form: message plus the file or URI it concerns. The bare form below sets only
     * FILE to an empty string.
     */
    void broadcastError(final String message, final String file) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pritador.siren.sounds.extra.FILE", file);

        sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancels; FILENAME tells them apart.
     */
    void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pritador.siren.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritador.siren.sounds.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    /**
     * Skips the save when the name is empty, the cache is null, or that same file is already being
     * saved. Starting a save of a different file during a save overwrites savingFile, so only the
     * latest save's outcome is acted on.
     */
    void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;

        if (fileName.equals(savingFile))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast requires the store behind the service to be an AudioCacheMap, which is sent to
        // the saver in the intent.
        intent.putExtra("com.pritador.siren.sounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.pritador.siren.sounds.extra.FILENAME", fileName);

        saving = true;
        savingFile = fileName;

        startService(intent);
    }

    /**
     * Skips the load when the name is empty, the cache is null, or that file is already loading.
     * Example: while "a" is being saved, loadCache("b") only sets pendingLoadFile to "b"; the
     * saver's report for "a" then calls loadCache("b"), which starts the loader.
     */
    void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;

        if (fileName.equals(loadingFile))
            return;

        // While a save runs, the load waits in pendingLoadFile until the saver reports.
        if (saving) {
            pendingLoadFile = fileName;
            return;
        }

        // Only the file name goes to the loader; the loaded map comes back in the LOADED
        // broadcast.
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.pritador.siren.sounds.extra.FILENAME", fileName);

        loading = true;
        loadingFile = fileName;

        startService(intent);

        // If this load was the waiting one, it is cleared so it does not run a second time.
        if (fileName.equals(pendingLoadFile) )
            pendingLoadFile = "";
    }

    /**
     * Returns false when there is no cache.
     */
    @Override
    public boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        else
            return false;
    }

    @Override
    public boolean isDownloaded(String key) {
        if (cache != null)
            return cache.isDownloaded(key);
        else
            return false;
    }

    /**
     * Returns NONE when there is no cache.
     */
    @Override
    public CacheItem.Status getStatus(String key) {
        if (cache != null)
            return cache.getStatus(key);
        else
            return CacheItem.Status.NONE;
    }

    /**
     * Returns an empty string when there is no cache, as do getFileName and generatePath.
     */
    @Override
    public String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    @Override
    public String getFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        else
            return "";
    }

    @Override
    public String generatePath(String key) {
        if (cache != null)
            return cache.generatePath(key);
        else
            return "";
    }
}
