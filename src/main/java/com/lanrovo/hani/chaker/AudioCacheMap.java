/*
 * Holds the cache entries in a HashMap and turns them to and from a Parcel. Reads go through
 * getItem, which never adds an entry, while every setter goes through item, which adds one on
 * first use. Only setStatus calls the listener. writeToParcel and CREATOR must keep the same field
 * order, because AudioCacheSaver writes these bytes to a file and AudioCacheLoader reads them
 * back.
 */
package com.lanrovo.hani.chaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache itself: entries keyed by the source URI. A getter on a URI without an entry gives a
 * neutral value, and a setter on one adds the entry. It travels in intents, and is saved to a file
 * in its parcelled form; the listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	/**
	 * Finds or creates the entry, so setters never see null; for example, setProgress on a new key
	 * first stores a fresh item with status NONE and an empty path.
	 */
	private CacheItem item(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// Gives a new neutral item for an unknown key, so changes made to it are not kept in the
		// map.
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public boolean contains(String fileName) {
		return items.containsKey(fileName);
	}

	@Override
	public boolean isCached(String fileName) {
		return getItem(fileName).completed;
	}

	@Override
	public DownloadStatus getStatus(String fileName) {
		return getItem(fileName).status;
	}

	/** The name of the URI's file in the cache folder, the same for the same URI. */
	@Override
	public String getFileName(String fileName) {
		// A name-based UUID of the key's bytes gives the same name on every run, and the name
		// holds only hex digits and dashes whatever the key contains.
		return UUID.nameUUIDFromBytes(fileName.getBytes()).toString();
	}

	@Override
	public String getPath(String fileName) {
		return getItem(fileName).path;
	}

	@Override
	public String getCacheDirPath() {
		return new File(AudioCacheApplication.getContext().getCacheDir(), "audio").getPath();
	}

	@Override
	public String getTempPath(String fileName) {
		return new File(getCacheDirPath(), getFileName(fileName)).getPath();
	}

	@Override
	public void setCompleted(String fileName, boolean completed) {
		item(fileName).completed = completed;
	}

	@Override
	public void setProgress(String fileName, int progress) {
		item(fileName).progress = progress;
	}

	@Override
	public void setPath(String fileName, String path) {
		item(fileName).path = path;
	}

	@Override
	public void setStatusWithProgress(String fileName, int progress,
			DownloadStatus downloadStatus) {
		// Progress is stored first, so the entry already has the new progress when setStatus tells
		// the listener.
		setProgress(fileName, progress);
		setStatus(fileName, downloadStatus);
	}

	@Override
	public void setStatus(String fileName, DownloadStatus downloadStatus) {
		item(fileName).status = downloadStatus;
		// The listener is null until setListener is called, and the Parcel form carries none, so a
		// map built by CREATOR stays silent until a listener is set.
		if (listener != null)
			listener.onStatusChange(fileName, downloadStatus);
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: the count, then for each entry its key, path, status name, progress, and
		// completed as 0 or 1.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			// The status is stored by name, so DownloadStatus.valueOf in CREATOR needs a constant
			// of the same name when reading.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.completed ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads exactly count entries in the order writeToParcel wrote them; a count of zero
			// gives an empty map.
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.path = source.readString();
				item.status = DownloadStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.completed = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
