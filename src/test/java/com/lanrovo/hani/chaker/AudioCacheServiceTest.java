/*
 * Checks, under Robolectric, that a client binding to the service reaches the same instance
 * through the binder, that entries written through the service can be read back and are reported
 * both to a listener and as a status-change intent, that getters give neutral answers once the
 * service is stopped, and that the cache map keeps its entries through a parcel round trip.
 */
package com.lanrovo.hani.chaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own host and no
	 * service state carries over.
	 */
	private final AudioCacheServiceExample host = new AudioCacheServiceExample();

	@Test
	public void boundClientGetsTheService() {
		AudioCacheService service = host.start();
		AudioCacheBinder binder = (AudioCacheBinder) service.onBind(new Intent());
		// assertSame, not assertEquals: the binder must hand back the very instance that was
		// started.
		assertSame(service, binder.getService());
	}

	@Test
	public void entriesAndStatusChangesGoThroughTheBoundService() {
		AudioCacheService service = ((AudioCacheBinder) host.start().onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<String>();
		service.setListener(new AudioCacheListener() {
			@Override
			public void onStatusChange(String fileName, DownloadStatus status) {
				heard.add(fileName + " " + status);
			}
		});
		service.setPath("u", "/p");
		service.setCompleted("u", true);
		// Of the three setters, only this call may reach the listener, since heard must end up
		// holding exactly one entry.
		service.setStatusWithProgress("u", 40, DownloadStatus.DOWNLOADED);

		assertTrue(service.contains("u") && service.isCached("u"));
		assertEquals("/p", service.getPath("u"));
		assertEquals(40, service.getItem("u").progress);
		assertEquals("[u DOWNLOADED]", heard.toString());
		Intent change = AudioCacheServiceExample.last("STATUS_CHANGE");
		assertEquals("DOWNLOADED", change.getStringExtra("com.lanrovo.hani.chaker.extra.STATUS"));
		assertEquals("u", change.getStringExtra("com.lanrovo.hani.chaker.extra.FILE"));
		// The temporary path is derived from the key, so two different keys must never share one.
		assertFalse(service.getTempPath("u").equals(service.getTempPath("v")));
		// A key that was never set reads as NONE rather than null.
		assertEquals(DownloadStatus.NONE, service.getStatus("v"));
	}

	@Test
	public void gettersAreNeutralAfterDestroy() {
		AudioCacheService service = host.start();
		service.setStatus("u", DownloadStatus.READY);
		// After the host stops the service, the value set before is no longer visible: status is
		// NONE, contains is false and the cache directory is an empty string.
		host.stop();
		assertEquals(DownloadStatus.NONE, service.getStatus("u"));
		assertFalse(service.contains("u"));
		assertEquals("", service.getCacheDirPath());
	}

	@Test
	public void parcelledMapKeepsItsEntries() {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("u", "/p");
		map.setCompleted("u", true);
		map.setStatusWithProgress("u", 7, DownloadStatus.DOWNLOADED);
		map.setStatus("v", DownloadStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		byte[] data = parcel.marshall();
		// Marshalling to bytes and unmarshalling them back makes the read go through the raw byte
		// form, and rewinding to position 0 lets createFromParcel start at the first field.
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals("/p", copy.getPath("u"));
		assertTrue(copy.isCached("u"));
		assertEquals(7, copy.getItem("u").progress);
		assertEquals(DownloadStatus.DOWNLOADED, copy.getStatus("u"));
		assertEquals(DownloadStatus.ERROR, copy.getStatus("v"));
		// v only ever had a status and never setCompleted, so it must not count as cached after
		// the round trip.
		assertFalse(copy.isCached("v"));
	}
}
