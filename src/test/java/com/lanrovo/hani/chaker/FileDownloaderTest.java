/*
 * Runs downloads against a local HTTP server that each test starts on a free port. It serves three
 * paths: a 100000-byte audio body that counts its requests, the same body labelled as HTML, and a
 * slow stream of 200 chunks of 1000 bytes with 50 ms pauses. Each test drives the service either
 * with a DOWNLOAD intent through the host or with a direct startDownload call, waits with runUntil
 * for the status to settle, and then checks the cached file, the status and the broadcast intents.
 */
package com.lanrovo.hani.chaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/**
	 * Only its size and a byte-for-byte match with the saved file are checked.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final AudioCacheServiceExample host = new AudioCacheServiceExample();
	private HttpServer server;
	/**
	 * Lets the reuse test show, with a count of 2, that a cached file is fetched again only when
	 * asked.
	 */
	private int audioRequests;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; url() reads the chosen port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			audioRequests++;
			reply(exchange, "audio/mpeg", AUDIO);
		});
		// Returns the full body with status 200 but an HTML content type, so the ERROR this path
		// must end in comes from the content type alone.
		server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", AUDIO));
		server.createContext("/slow", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 selects chunked transfer with no declared size. The 200 writes with 50 ms
			// pauses take about 10 seconds, long enough for a cancel to land mid-transfer.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(AUDIO, 0, 1000);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
		service = host.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declares the exact body length; close then completes the response.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String uri) throws Exception {
		host.send("DOWNLOAD", uri);
		// Waits until the status has left both QUEUED and DOWNLOADING, so success, error or any
		// other end state stops the wait.
		assertTrue(host.runUntil(() -> service.getStatus(uri) != DownloadStatus.QUEUED
				&& service.getStatus(uri) != DownloadStatus.DOWNLOADING));
	}

	@Test
	public void downloadIntentPutsTheFileInTheCache() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		// The finished file stays at the key's temporary path rather than being moved elsewhere.
		assertEquals(service.getTempPath(uri), service.getPath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		assertEquals(uri, AudioCacheServiceExample.last("DOWNLOADING")
				.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI"));
		assertEquals(service.getPath(uri), AudioCacheServiceExample.last("DOWNLOADED")
				.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH"));
	}

	@Test
	public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		// With the file already cached and false as the second argument, the call returns true at
		// once, sets READY and sends ALREADY_IN_CACHE with AUTOPLAY true, without a new request.
		assertTrue(service.startDownload(uri, false, true));
		assertEquals(DownloadStatus.READY, service.getStatus(uri));
		assertTrue(AudioCacheServiceExample.last("ALREADY_IN_CACHE")
				.getBooleanExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", false));
		// Passing true as the second argument fetches the file again, which the request count of 2
		// confirms.
		assertTrue(service.startDownload(uri, true, false));
		assertTrue(host.runUntil(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADED));
		assertEquals(2, audioRequests);
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		String uri = url("/slow");
		assertTrue(service.startDownload(uri, false, false));
		// A queued download is left alone.
		service.cancelDownload(uri);
		// Reaching DOWNLOADING shows the first cancel did not stop the job; the slow stream keeps
		// it in this state long enough for the second cancel.
		assertTrue(host.runUntil(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADING));
		service.cancelDownload(uri);
		assertTrue(host.runUntil(() -> service.getStatus(uri) == DownloadStatus.CANCELLED));
		// getPath still yields the path after cancelling, but the partial file must be gone.
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void failedDownloadsEndInError() throws Exception {
		// /page fails on its content type, /missing on the 404 the server sends for a path with no
		// handler.
		for (String uri : new String[] { url("/page"), url("/missing") }) {
			download(uri);
			assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getPath(uri)).exists());
			String message = AudioCacheServiceExample.last("ERROR")
					.getStringExtra("com.lanrovo.hani.chaker.extra.FILE");
			// The message is also the assertion text, so a failure shows what the service
			// reported.
			assertTrue(message, message.contains(uri));
		}
	}

	@Test
	public void noNetworkQueuesNothing() {
		// Clearing the active network info makes the device look offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(url("/a.mp3"), false, false));
		assertFalse(service.contains(url("/a.mp3")));
		// With no network, startDownload returns false, adds no entry and starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
