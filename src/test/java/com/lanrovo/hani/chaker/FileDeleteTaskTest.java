/*
 * Covers deleting a cached file: a DELETE intent sent through the host removes the file off the
 * test thread and is reported as a DELETED intent carrying the key and the file path, after which
 * the entry reads as READY and not cached. Direct deleteItem calls then cover an entry whose file
 * is already gone and one that is no longer cached.
 */
package com.lanrovo.hani.chaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
		AudioCacheServiceExample host = new AudioCacheServiceExample();
		AudioCacheService service = host.start();
		File file = new File(service.getTempPath("u"));
		// The temporary path's parent directory is created first so that createNewFile can
		// succeed.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.setPath("u", file.getPath());
		service.setCompleted("u", true);
		service.setStatus("u", DownloadStatus.DOWNLOADED);

		host.send("DELETE", "u");
		// The test passes only if runUntil reports that a DELETED intent turned up.
		assertTrue(host.runUntil(() -> AudioCacheServiceExample.last("DELETED") != null));
		Intent deleted = AudioCacheServiceExample.last("DELETED");
		assertEquals("u", deleted.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("u"));
		assertEquals(DownloadStatus.READY, service.getStatus("u"));

		// File already gone: the entry is only reset, at once.
		service.setCompleted("u", true);
		service.setStatus("u", DownloadStatus.DOWNLOADED);
		// deleteItem returns true even though no file is left, so true means the cached entry was
		// handled, not that a file was removed.
		assertTrue(service.deleteItem("u"));
		assertFalse(service.isCached("u"));
		assertEquals(DownloadStatus.READY, service.getStatus("u"));
		// Not cached: nothing to delete.
		assertFalse(service.deleteItem("u"));
	}
}
