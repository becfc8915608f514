/*
 * Runs an Android service that keeps the app's audio cache, a per-URI map of download state and
 * file names, and lets bound clients and start commands query and change it. Most store calls go
 * straight to the current map. Downloads, deletions and saving or loading the map are handed to
 * other services or a background task. The three inner receivers turn those services' result
 * broadcasts into map updates and AudioCache broadcasts. The saving, loading and pending file
 * names link these steps, so that switching cache files saves the old map before the new one is
 * loaded, and onCreate must register the receivers before any of this can finish.
 */
package com.mivorio.dev634306.app653003;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev634306.app653003.CacheItem.CacheState;
import com.mivorio.dev634306.app653003.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    /**
     * Set true when a save request is started; cleared when the saver's result arrives or the
     * receivers are registered or unregistered.
     */
    private boolean saving;
    /**
     * Same as saving, but for load requests.
     */
    private boolean loading;
    private AudioCacheListener listener;
    /**
     * The live map; a LOADED broadcast swaps it for the parcelled map and onDestroy sets it to
     * null, which is why every delegate below checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file the current map was loaded from; empty until the first successful load, and
     * switchCache uses it to decide whether to save before loading.
     */
    private String cacheFileName = "";
    /**
     * Name of the load in flight; loadCache drops a second request for the same name, and the
     * loader receiver ignores results for any other name.
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to finish; set by switchCache and consumed when any save
     * result arrives.
     */
    private String pendingCacheFileName = "";
    /**
     * Name of the save in flight, matched against the FILENAME extra of saver broadcasts and used
     * to skip repeated saves of the same file.
     */
    private String savingFileName;

    /**
     * From Android 13 (TIRAMISU) a receiver must say whether other apps may reach it, and
     * RECEIVER_NOT_EXPORTED keeps it to this app; older versions use the two-argument overload.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map as a Parcelable extra, which requires the live
     * store to be an AudioCacheMap because of the cast. Null or empty names, a null map, or a save
     * already running for the same name start nothing.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev634306.app653003.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", fileName);
            this.saving = true;
            // Recorded so AudioCacheSaverReceiver can tell this request's result from a stale one.
            this.savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the parcelled map comes back in the loader's LOADED
     * broadcast and is installed by AudioCacheLoaderReceiver, not here.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFileName = fileName;
            startService(intent);
            // Clears the pending name when it is the file now being loaded, so a later save result
            // does not start the same load a second time.
            if (fileName.equals(this.pendingCacheFileName)) {
                this.pendingCacheFileName = "";
            }
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        // With no map, an empty item is returned instead of null, so callers need no null check.
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final void setListener(AudioCacheListener audioCacheListener) {
        this.listener = audioCacheListener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgress(String uri, int progress, CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress, cacheState);
        }
    }

    @Override
    public final void setState(String uri, CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(uri, cacheState);
        }
    }

    @Override
    public final void setFileName(String uri, String fileName) {
        if (this.cache != null) {
            this.cache.setFileName(uri, fileName);
        }
    }

    @Override
    public final void setCached(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(uri, cached);
        }
    }

    /**
     * Returns true when the file is served from the cache or a download was handed to
     * FileDownloader. Returns false for a null or empty URI, a missing map, or no network. With
     * overwrite false, an entry marked cached whose file still exists skips the network: the state
     * becomes READY and an ALREADY_IN_CACHE broadcast carries the path and autoplay flag.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getFilePath(uri);
            // If the entry is marked cached but the file is gone, this falls through and downloads
            // again.
            if (new File(path).exists()) {
                this.cache.setState(uri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev634306.app653003.extra.TO_PATH", path);
                intent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Checked after the cache lookup so already-cached files can still be served offline.
        if (!NetworkStatus.isOnline()) {
            return false;
        }
        // The state change reaches the map's listener, which sends a STATUS_CHANGE broadcast when
        // the listener set in onCreate or on load is attached.
        this.cache.setState(uri, CacheState.QUEUED);
        // The mkdirs result is not checked; the call only makes sure the directory exists before
        // FileDownloader writes into it.
        new File(this.cache.getCacheDirectory()).mkdirs();
        String fileName = this.cache.createFileName(uri);
        // The new file name is stored before getFilePath is read below, so TO_PATH points at this
        // name.
        this.cache.setFileName(uri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev634306.app653003.extra.TO_PATH", this.cache.getFilePath(uri));
        intent.putExtra("com.mivorio.dev634306.app653003.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev634306.app653003.extra.OVERWRITE", false);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev634306.app653003.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent);
        return true;
    }

    /**
     * Loads the given cache file; if another cache is current, it is saved first
     * and the load runs once saving has finished.
     */
    public final void switchCache(String fileName) {
        // fileName must not be null. Example: with cacheFileName "a.dat", switchCache("b.dat")
        // stores "b.dat" as pending and saves "a.dat"; when the saver reports SAVED, CANCELLED or
        // ERROR for "a.dat", the receiver calls loadCache("b.dat"). Asking for the current file
        // only clears any pending switch.
        if (fileName.length() > 0) {
            if (this.cacheFileName == null || this.cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(this.cacheFileName)) {
                this.pendingCacheFileName = fileName;
                saveCache(this.cacheFileName);
            } else {
                this.pendingCacheFileName = "";
            }
        }
    }

    /**
     * Used when there is no message or file to report: FILE is empty and no ERROR_MESSAGE extra is
     * set.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev634306.app653003.extra.FILE", "");
        sendBroadcast(intent);
    }

    /** The broadcasts after which a screen's rows show other cache marks, DOWNLOADED and ALREADY_IN_CACHE with their AUTOPLAY. */
    static IntentFilter newStatusFilter() {
        // Each action also needs CATEGORY_DEFAULT below to match, since every broadcast sent here
        // adds that category.
        IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The state goes as the enum constant's name string, and the URI goes under the FILE extra
     * rather than FROM_URI.
     */
    final void sendStatusChange(String uri, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev634306.app653003.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev634306.app653003.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        if (this.cache != null) {
            return this.cache.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final CacheState getState(String uri) {
        if (this.cache != null) {
            return this.cache.getState(uri);
        }
        return CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        if (this.cache != null) {
            return this.cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getFileName(String uri) {
        if (this.cache != null) {
            return this.cache.getFileName(uri);
        }
        return "";
    }

    @Override
    public final String createFileName(String uri) {
        if (this.cache != null) {
            return this.cache.createFileName(uri);
        }
        return "";
    }

    /**
     * Entries in any other state are left alone. The state only becomes CANCELLED once
     * FileDownloader answers with its CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheState state = this.cache.getState(uri);
            // A QUEUED entry has been handed to FileDownloader too, so both get CANCEL sent.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev634306.app653003.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is null or empty, the device is offline, or the
     * entry is not marked cached; otherwise it returns true before the asynchronous delete has
     * finished.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0 || !NetworkStatus.isOnline() || !this.cache.isCached(uri)) {
            return false;
        }
        final String path = this.cache.getFilePath(uri);
        // An entry with no path is reported as handled, and nothing changes.
        if (path == null || path.length() <= 0) {
            return true;
        }
        // A file that is already gone is just marked uncached and READY; no DELETED broadcast is
        // sent for this case.
        if (!new File(path).exists()) {
            this.cache.setCached(uri, false);
            this.cache.setState(uri, CacheState.READY);
            return true;
        }
        // DeleteTask deletes the path off the calling thread and reports back through onDeleted,
        // which updates the map and sends either DELETED or ERROR.
        new DeleteTask(new DeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
                if (success) {
                    AudioCacheService.this.cache.setCached(uri, false);
                    AudioCacheService.this.cache.setState(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev634306.app653003.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(intent);
                    return;
                }
                // The message names the file path, while the FILE extra carries the URI so
                // listeners can find the row.
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev634306.app653003.extra.ERROR_MESSAGE", message);
                intent.putExtra("com.mivorio.dev634306.app653003.extra.FILE", uri);
                AudioCacheService.this.sendBroadcast(intent);
            }
        }).execute(path);
        return true;
    }

    /**
     * Called by the saver and loader receivers, so the FILENAME extra holds a cache file name even
     * though the parameter is called uri.
     */
    final void sendCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, so bound clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces the shared EMPTY map so that the listener below and later writes never land on
        // that shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Every state change in the map becomes a STATUS_CHANGE broadcast and is also forwarded to
        // the bound client's listener, if one is set.
        this.cache.setListener(new AudioCacheListener() {
            @Override
            public final void onStateChanged(String uri, CacheState cacheState) {
                AudioCacheService.this.sendStatusChange(uri, cacheState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStateChanged(uri, cacheState);
                }
            }
        });
        // Each receiver is registered only when its field is null, so a second onCreate does not
        // register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev634306.app653003.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev634306.app653003.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev634306.app653003.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev634306.app653003.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this, this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this, this.saverReceiver, intentFilter);
                // Any save flag left from before is reset once the saver receiver is in place.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this, this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result can touch the map while it is being torn
     * down. Because savingFileName was just reset to "", the final save of cacheFileName is not
     * skipped as a repeat; if nothing was ever loaded, cacheFileName is empty and nothing is
     * saved.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // The save must read this.cache before it is nulled two steps below.
        saveCache(this.cacheFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // From here on every delegate returns its default value, such as false, "" or NONE.
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null, or the equals calls below throw.
        String action = intent.getAction();
        // Every branch returns START_NOT_STICKY: if the process is killed, the service is not
        // restarted to redeliver these commands.
        if (action.equals("com.mivorio.dev634306.app653003.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev634306.app653003.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the fixed default cache file name, and
            // LOAD_CACHE below does the same.
            String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev634306.app653003_cache.dat";
            }
            saveCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev634306.app653003.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev634306.app653003_cache.dat";
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev634306.app653003.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD")) {
                startDownload(intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev634306.app653003.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false));
                return START_NOT_STICKY;
            } else if (!action.equals("com.mivorio.dev634306.app653003.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // later.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map states and AudioCache broadcasts. URIs that are
     * null, empty or not in the current map are ignored, so downloads started before a cache
     * switch leave the new map alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev634306.app653003.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(uri, CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }
            // This is a separate if, not an else-if on the DOWNLOADING check, so a DOWNLOADING
            // action also runs through this chain and matches none of its branches.
            if ("com.mivorio.dev634306.app653003.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.TO_PATH");
                    // Marked cached before the state change, so listeners reacting to DOWNLOADED
                    // already see isCached true.
                    AudioCacheService.this.cache.setCached(uri, true);
                    AudioCacheService.this.cache.setState(uri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev634306.app653003.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    // No extra broadcast is needed here; the state change itself produces
                    // STATUS_CHANGE through the map's listener.
                    AudioCacheService.this.cache.setState(uri, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev634306.app653003.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setState(uri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.ERROR_MESSAGE");
                    // With no message from the downloader, a generic error without the URI is sent
                    // instead.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.sendErrorBroadcast();
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev634306.app653003.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFileName and ignores results for
     * any other name. All three outcomes clear the saving flags and then run a pending load, so a
     * switch goes ahead even when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingCacheFileName != null && AudioCacheService.this.pendingCacheFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingCacheFileName);
                        // Also clears the pending name in the case where loadCache skipped the
                        // request because that file was already loading.
                        AudioCacheService.this.pendingCacheFileName = "";
                    }
                }
            } else if ("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingCacheFileName != null && AudioCacheService.this.pendingCacheFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingCacheFileName);
                        AudioCacheService.this.pendingCacheFileName = "";
                    }
                }
            } else if ("com.mivorio.dev634306.app653003.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingCacheFileName != null && AudioCacheService.this.pendingCacheFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingCacheFileName);
                        AudioCacheService.this.pendingCacheFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for the load named in loadingFileName; a cancelled or
     * failed load leaves the current map and cacheFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // Set so that a later switchCache or onDestroy saves the map back to the file
                    // it came from.
                    AudioCacheService.this.cacheFileName = fileName;
                    // The whole live map is replaced by the parcelled one, so entries in the
                    // previous map that were never saved are no longer reachable from this
                    // service.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev634306.app653003.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingCacheFileName)) {
                        AudioCacheService.this.pendingCacheFileName = "";
                    }
                    // The new map gets the same forwarding listener as in onCreate, so its state
                    // changes keep producing STATUS_CHANGE broadcasts.
                    AudioCacheService.this.cache.setListener(new AudioCacheListener() {
                        @Override
                        public final void onStateChanged(String uri, CacheState cacheState) {
                            AudioCacheService.this.sendStatusChange(uri, cacheState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStateChanged(uri, cacheState);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev634306.app653003.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev634306.app653003.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev634306.app653003.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
