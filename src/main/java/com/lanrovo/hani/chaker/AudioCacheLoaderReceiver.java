/*
 * Reacts to the load-finished, load-cancelled and load-error broadcasts by updating the shared
 * state of the AudioCacheService it was built with. Each branch acts only when the broadcast's
 * file name equals service.loadingFileName, so replies for any other load are dropped. On a match
 * it clears loading and loadingFileName. A successful load also swaps in the received cache,
 * clears pendingFileName when it names the same file, and re-announces the result through the
 * service's own broadcast.
 */
package com.lanrovo.hani.chaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String loadedFile = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (loadedFile == null
					|| !loadedFile.equals(service.loadingFileName)) {
				// do nothing
			} else {
				service.loadedFileName = loadedFile;
				// The received map replaces service.cache, so the listener is attached after the
				// swap and lands on the new object rather than on the one it replaced.
				service.cache = (AudioCacheMap) intent
						.getParcelableExtra("com.lanrovo.hani.chaker.extra.AUDIO_CACHE");
				if (loadedFile.equals(service.pendingFileName))
					service.pendingFileName = "";
				service.cache
						.setListener(new AudioCacheLoadListener(this));
				service.broadcastLoaded(loadedFile);
				service.loading = false;
				// Emptying loadingFileName lets startLoad accept this same name again, because
				// startLoad skips a name equal to loadingFileName.
				service.loadingFileName = "";
			}
		} else if ("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String loadingFile = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (loadingFile == null
					|| !loadingFile.equals(service.loadingFileName)) {
				// do nothing
			} else {
				service.broadcastCancelled(loadingFile);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String loadingFile = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (loadingFile == null
					|| !loadingFile.equals(service.loadingFileName)) {
				// do nothing
			} else {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}

}
