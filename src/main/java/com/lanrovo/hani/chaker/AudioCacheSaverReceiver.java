/*
 * Reacts to the save-finished, save-cancelled and save-error broadcasts for the AudioCacheService
 * passed in. Each branch acts only when the broadcast's file name equals service.savingFileName.
 * On a match it re-broadcasts the outcome, clears saving and savingFileName, and then starts
 * loading pendingFileName if one is waiting. This completes the chain begun by switchCache: the
 * current cache is saved first, and the next one is loaded only once that save has ended, whatever
 * the outcome.
 */
package com.lanrovo.hani.chaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrovo.hani.chaker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String savedFile = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (savedFile == null
					|| !savedFile.equals(service.savingFileName)) {
				// do nothing
			} else {
				service.broadcastSaved(savedFile);
				service.saving = false;
				// savingFileName is emptied before the pending load starts, so a later startSave
				// for the same name is not skipped.
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoad(service.pendingFileName);
					// Emptying pendingFileName here also covers the case where startLoad skipped
					// the name because it equals loadingFileName, since startLoad then leaves
					// pendingFileName set.
					service.pendingFileName = "";
				}
			}
		} else if ("com.lanrovo.hani.chaker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String savingFile = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (savingFile == null
					|| !savingFile.equals(service.savingFileName)) {
				// do nothing
			} else {
				service.broadcastCancelled(savingFile);
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// A cancelled save still moves on to the pending load, so a switch does not
					// stall when its save is cut short.
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.lanrovo.hani.chaker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String savingFile = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
			if (savingFile == null
					|| !savingFile.equals(service.savingFileName)) {
				// do nothing
			} else {
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}

}
