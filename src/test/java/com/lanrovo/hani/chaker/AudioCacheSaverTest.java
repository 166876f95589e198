/*
 * Drives AudioCacheService through the shared host. send hands the service an action, and
 * runUntilBroadcast starts the saver or loader the service asked for and runs the main looper
 * until the named broadcast carries the expected file. The tests check that a saved cache comes
 * back whole and with a listener, that a failed or stale load keeps the current cache, that
 * switchCache saves the loaded file before loading another, and that destroying the service saves
 * its loaded file.
 */
package com.lanrovo.hani.chaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Save, load, switch and stop, through AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {

	private final AudioCacheServiceExample host = new AudioCacheServiceExample();
	/**
	 * Each test gets a new host and service, because JUnit creates a new instance of the class for
	 * every test.
	 */
	private final AudioCacheService service = host.start();

	private void runUntilBroadcast(String name, String fileName) throws Exception {
		// Checks the FILENAME of the latest broadcast of that name, so an earlier broadcast for
		// another file does not end the wait.
		assertTrue(host.runUntil(() -> AudioCacheServiceExample.last(name) != null && fileName.equals(
				AudioCacheServiceExample.last(name).getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME"))));
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		service.setPath("u", "/p");
		service.setCompleted("u", true);
		service.setStatus("u", DownloadStatus.DOWNLOADED);
		// With no FILENAME, the service uses com.lanrovo.hani.chaker_cache.dat, which is the name
		// the next check waits for.
		host.send("SAVE_CACHE", null);
		runUntilBroadcast("SAVED", "com.lanrovo.hani.chaker_cache.dat");
		// The load must undo these changes made after the save, which shows the cache was replaced
		// by the file's contents.
		service.setStatus("u", DownloadStatus.ERROR);
		service.setPath("u", "/q");

		host.send("LOAD_CACHE", null);
		runUntilBroadcast("LOADED", "com.lanrovo.hani.chaker_cache.dat");
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus("u"));
		assertEquals("/p", service.getPath("u"));
		assertTrue(service.isCached("u"));
		// A STATUS_CHANGE broadcast after loading shows that the loaded map was given a listener.
		service.setStatus("u", DownloadStatus.READY);
		assertEquals("READY", AudioCacheServiceExample.last("STATUS_CHANGE")
				.getStringExtra("com.lanrovo.hani.chaker.extra.STATUS"));
	}

	@Test
	public void loadErrorsKeepTheCache() throws Exception {
		service.setStatus("u", DownloadStatus.READY);
		AudioCache before = service.cache;
		host.send("LOAD_CACHE", "missing.dat");
		assertTrue(host.runUntil(() -> AudioCacheServiceExample.last("ERROR") != null));
		// The failed load must leave the very same cache object in place.
		assertSame(before, service.cache);

		// A result for another file than the one being loaded is dropped.
		service.startLoad("other.dat");
		// This broadcast is sent by hand for missing.dat while other.dat is the file being loaded.
		Intent loaded = new Intent("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast.LOADED");
		loaded.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", "missing.dat");
		loaded.putExtra("com.lanrovo.hani.chaker.extra.AUDIO_CACHE", new AudioCacheMap());
		RuntimeEnvironment.getApplication().sendBroadcast(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, service.cache);
		assertNull(AudioCacheServiceExample.last("LOADED"));
		assertEquals(DownloadStatus.READY, service.getStatus("u"));
	}

	@Test
	public void switchSavesTheLoadedFileThenLoadsTheOther() throws Exception {
		service.setStatus("u", DownloadStatus.READY);
		host.send("SAVE_CACHE", "b.dat");
		runUntilBroadcast("SAVED", "b.dat");
		service.setStatus("u", DownloadStatus.DOWNLOADED);
		host.send("SAVE_CACHE", "a.dat");
		runUntilBroadcast("SAVED", "a.dat");
		// Nothing is loaded yet: a.dat is loaded at once.
		service.switchCache("a.dat");
		runUntilBroadcast("LOADED", "a.dat");

		service.setStatus("u", DownloadStatus.ERROR);
		// b.dat was saved with READY, so switching to it must bring READY back, while a.dat keeps
		// the ERROR set just before the switch away from it.
		service.switchCache("b.dat");
		runUntilBroadcast("LOADED", "b.dat");
		assertEquals(DownloadStatus.READY, service.getStatus("u"));
		service.switchCache("a.dat");
		runUntilBroadcast("LOADED", "a.dat");
		assertEquals(DownloadStatus.ERROR, service.getStatus("u"));
		// The loaded file: nothing to do.
		service.switchCache("a.dat");
		// No started service at all means that not even a save was requested.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void stopSavesTheLoadedFile() throws Exception {
		host.send("SAVE_CACHE", "a.dat");
		runUntilBroadcast("SAVED", "a.dat");
		service.switchCache("a.dat");
		runUntilBroadcast("LOADED", "a.dat");
		service.setStatus("u", DownloadStatus.DOWNLOADED);
		// Destroying the service must start a save of a.dat, and the wait ends at the first
		// broadcast sent after the stop.
		host.stop();
		int sent = AudioCacheServiceExample.sent().size();
		assertTrue(host.runUntil(() -> AudioCacheServiceExample.sent().size() > sent));

		// A new service instance that loads a.dat must see the DOWNLOADED status set before the
		// stop.
		AudioCacheServiceExample nextHost = new AudioCacheServiceExample();
		AudioCacheService next = nextHost.start();
		nextHost.send("LOAD_CACHE", "a.dat");
		assertTrue(nextHost.runUntil(() -> next.getStatus("u") == DownloadStatus.DOWNLOADED));
	}
}
