/*
 * Runs as an Android service that holds the in-memory audio cache, forwards the AudioCache calls
 * to it, and drives downloads, deletions, and the saving and loading of the cache. Work is handed
 * to FileDownloader, AudioCacheSaver and AudioCacheLoader with startService. Their results come
 * back as broadcasts, which the three receivers registered in onCreate handle by writing the
 * package-private fields below and calling the broadcast methods, which re-announce them under
 * this service's own actions. Switching caches takes two steps: switchCache records
 * pendingFileName and saves the loaded cache, and the saver receiver starts the pending load once
 * that save ends.
 */
package com.lanrovo.hani.chaker;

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

public class AudioCacheService extends Service implements AudioCache {

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Replaced by the loader receiver after each load and set to null in onDestroy, which is why
	 * every delegating method checks it for null; startSave casts it to AudioCacheMap, so it must
	 * hold that type whenever a save runs.
	 */
	AudioCache cache = new AudioCacheMap();
	/**
	 * Name of the file the current cache came from; it stays empty until a load completes, and
	 * switchCache uses it to choose between loading at once and saving first.
	 */
	String loadedFileName = "";
	/**
	 * File waiting to be loaded once the current save ends; an empty string means nothing is
	 * waiting.
	 */
	String pendingFileName = "";
	boolean saving, loading;
	/**
	 * Names of the save and load in flight, empty when idle; the receivers ignore broadcasts for
	 * any other name, and startSave and startLoad will not start a second job for the name already
	 * running.
	 */
	String savingFileName, loadingFileName;
	AudioCacheListener listener;

	private final Handler handler = new Handler();

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioCacheBinder(this);
	}

	@Override
	public void onCreate() {
		// An instance holding no map, or the shared EMPTY_CACHE, gets a fresh map before the
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new AudioCacheServiceListener(this));
		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and nulls the field again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrovo.hani.chaker.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrovo.hani.chaker.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanrovo.hani.chaker.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.hani.chaker.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrovo.hani.chaker.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanrovo.hani.chaker.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.hani.chaker.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On TIRAMISU and later the receivers are registered as not exported, so only broadcasts
		// from within the app reach them; earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Saves the loaded cache before the map is released; this does nothing when no cache was
		// ever loaded, because the name is empty. The saver receiver is already unregistered at
		// this point, so this instance never handles the SAVED reply.
		startSave(loadedFileName);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.lanrovo.hani.chaker.AudioCache.action.START")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.lanrovo.hani.chaker.AudioCache.action.SAVE_CACHE")) {
			String saveFileName = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, and LOAD_CACHE below
			// does the same.
			if (saveFileName == null || saveFileName.length() == 0)
				saveFileName = "com.lanrovo.hani.chaker_cache.dat";
			startSave(saveFileName);
		} else if (action.equals("com.lanrovo.hani.chaker.AudioCache.action.LOAD_CACHE")) {
			String loadFileName = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (loadFileName == null || loadFileName.length() == 0)
				loadFileName = "com.lanrovo.hani.chaker_cache.dat";
			startLoad(loadFileName);
		} else if (action.equals("com.lanrovo.hani.chaker.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.lanrovo.hani.chaker.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.lanrovo.hani.chaker.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.lanrovo.hani.chaker.AudioCache.action.DELETE")) {
			// The name is read from the FROM_URI extra, the same key DOWNLOAD uses, because cache
			// entries are keyed by their source URI.
			String fileName = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			deleteItem(fileName);
		}
		// START_NOT_STICKY means the system does not recreate this service to redeliver a command
		// if it is killed.
		return START_NOT_STICKY;
	}

	// AudioCache
	@Override
	public final CacheItem getItem(String fileName) {
		// Every delegating method below returns a fixed default (an empty item, false, NONE or an
		// empty string) or does nothing when cache is null, as it is after onDestroy.
		CacheItem result = CacheItem.empty();
		if (cache != null)
			result = cache.getItem(fileName);
		return result;
	}

	@Override
	public final boolean contains(String fileName) {
		boolean result = false;
		if (cache != null)
			result = cache.contains(fileName);
		return result;
	}

	@Override
	public final boolean isCached(String fileName) {
		boolean result = false;
		if (cache != null)
			result = cache.isCached(fileName);
		return result;
	}

	@Override
	public final DownloadStatus getStatus(String fileName) {
		DownloadStatus result = DownloadStatus.NONE;
		if (cache != null)
			result = cache.getStatus(fileName);
		return result;
	}

	@Override
	public final String getFileName(String fileName) {
		String result = "";
		if (cache != null)
			result = cache.getFileName(fileName);
		return result;
	}

	@Override
	public final String getPath(String fileName) {
		String result = "";
		if (cache != null)
			result = cache.getPath(fileName);
		return result;
	}

	@Override
	public final String getCacheDirPath() {
		String result = "";
		if (cache != null)
			result = cache.getCacheDirPath();
		return result;
	}

	@Override
	public final String getTempPath(String fileName) {
		String result = "";
		if (cache != null)
			result = cache.getTempPath(fileName);
		return result;
	}

	@Override
	public final void setCompleted(String fileName, boolean completed) {
		if (cache != null)
			cache.setCompleted(fileName, completed);
	}

	@Override
	public final void setProgress(String fileName, int progress) {
		if (cache != null)
			cache.setProgress(fileName, progress);
	}

	@Override
	public final void setPath(String fileName, String path) {
		if (cache != null)
			cache.setPath(fileName, path);
	}

	@Override
	public final void setStatusWithProgress(String fileName, int progress,
			DownloadStatus downloadStatus) {
		if (cache != null)
			cache.setStatusWithProgress(fileName, progress, downloadStatus);
	}

	@Override
	public final void setStatus(String fileName, DownloadStatus downloadStatus) {
		if (cache != null)
			cache.setStatus(fileName, downloadStatus);
	}

	/**
	 * Returns true as soon as the request passes the checks, before anything is deleted. An
	 * existing file is removed by FileDeleteTask, which is given a callback holding the name and
	 * path. An entry whose file is already gone is reset at once to not completed and READY. An
	 * entry with an empty path still returns true but changes nothing.
	 */
	public final boolean deleteItem(String fileName) {
		boolean result = false;
		if (cache != null && fileName != null && fileName.length() > 0
				&& NetworkUtils.isNetworkAvailable()
				&& cache.isCached(fileName)) {
			result = true;
			String path = cache.getPath(fileName);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleteCallback callback = new FileDeleteCallback(this,
							fileName, path);
					new FileDeleteTask(callback).execute(path);
				} else {
					cache.setCompleted(fileName, false);
					cache.setStatus(fileName, DownloadStatus.READY);
				}
			}
		}
		return result;
	}

	/**
	 * Returns false only when cache is null, the URI is empty, or a download is needed while no
	 * network is available.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite,
			boolean autoPlay) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			boolean cached = false;
			// With overwrite false, a cached entry whose file still exists is not downloaded
			// again: its status goes to READY and ALREADY_IN_CACHE is broadcast with the current
			// path and the autoPlay flag.
			if (!overwrite && cache.isCached(fromUri)) {
				String currentPath = cache.getPath(fromUri);
				if (new File(currentPath).exists()) {
					cached = true;
					result = true;
					cache.setStatus(fromUri, DownloadStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fromUri);
					intent.putExtra("com.lanrovo.hani.chaker.extra.TO_PATH", currentPath);
					intent.putExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
				}
			}
			if (!cached) {
				if (NetworkUtils.isNetworkAvailable()) {
					result = true;
					cache.setStatus(fromUri, DownloadStatus.QUEUED);
					// Creates the cache directory before the downloader writes to the temp path;
					// mkdirs returns false, without failing, when the directory already exists.
					new File(cache.getCacheDirPath()).mkdirs();
					String toPath = cache.getTempPath(fromUri);
					// The entry's path is pointed at the temp path before the download starts, and
					// that same path is what the downloader receives as TO_PATH.
					cache.setPath(fromUri, toPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fromUri);
					intent.putExtra("com.lanrovo.hani.chaker.extra.TO_PATH",
							cache.getPath(fromUri));
					intent.putExtra("com.lanrovo.hani.chaker.extra.ACCEPT_HEADER",
							"audio/*");
					intent.putExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", autoPlay);
					intent.putExtra("com.lanrovo.hani.chaker.extra.OVERWRITE", false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable
							.add("text/html");
					intent.putStringArrayListExtra(
							"com.lanrovo.hani.chaker.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptable);
					startService(intent);
				}
			}
		}
		return result;
	}

	/**
	 * Puts its argument into the FILE extra; broadcastError sends the same action with an empty
	 * FILE, and broadcastErrorMessage also adds ERROR_MESSAGE.
	 */
	final void broadcastErrorFile(String file) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanrovo.hani.chaker.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanrovo.hani.chaker.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanrovo.hani.chaker.extra.TO_PATH", toPath);
		intent.putExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String fileName, DownloadStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.hani.chaker.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum's name string, which a receiver can turn back into a
		// DownloadStatus with valueOf.
		intent.putExtra("com.lanrovo.hani.chaker.extra.STATUS", status.name());
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	public final void cancelDownload(String fileName) {
		// Only an entry whose status is DOWNLOADING leads to a CANCEL request to FileDownloader.
		// The outcome comes back as a CANCELLED broadcast, which FileDownloaderReceiver turns into
		// the CANCELLED status.
		if (cache == null || fileName == null || fileName.length() <= 0) {
			// do nothing
		} else {
			DownloadStatus current = cache.getStatus(fileName);
			if (current == DownloadStatus.QUEUED) {
			} else if (current == DownloadStatus.DOWNLOADING) {
				Intent intent = new Intent("com.lanrovo.hani.chaker.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fileName);
				startService(intent);
			}
		}
	}

	private void startSave(String fileName) {
		// Skips an empty name and a save already running under the same name. A different name
		// starts another save and overwrites savingFileName, so the saver receiver acts only on
		// the latest save's replies.
		if (fileName == null || fileName.length() <= 0) {
			// do nothing
		} else if (cache != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.lanrovo.hani.chaker.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}

	/**
	 * For example, with "a.dat" loaded, switchCache("b.dat") sets pendingFileName to "b.dat" and
	 * saves "a.dat"; when SAVED for "a.dat" arrives, the saver receiver calls startLoad("b.dat").
	 * With nothing loaded yet the load starts at once, and asking for the loaded name only clears
	 * any pending switch.
	 */
	public final void switchCache(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
		} else if (loadedFileName == null || loadedFileName.length() == 0) {
			startLoad(fileName);
		} else if (!fileName.equals(loadedFileName)) {
			pendingFileName = fileName;
			startSave(loadedFileName);
		} else {
			pendingFileName = "";
		}
	}
	
	final void startLoad(String fileName) {
		// Refuses a name equal to loadingFileName, so a repeated request does not start a second
		// load; once a load starts, a matching pendingFileName is cleared.
		if (fileName == null || fileName.length() <= 0) {
		} else if (cache != null && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
	
}
