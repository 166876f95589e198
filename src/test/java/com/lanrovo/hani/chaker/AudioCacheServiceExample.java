package com.lanrovo.hani.chaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start, and the host that the tests share. Robolectric is the Android host here: it creates
 * the app from the manifest and runs services, but does not start the ones that startService asks
 * for; this does that part. The example creates AudioCacheService, hands it one intent per word of
 * the system property "intents" (ACTION or ACTION=value, the value going in as FILENAME and
 * FROM_URI), runs each until its work has reported back or the time limit passes, prints every
 * AudioCache broadcast and at the end destroys the service, as Android does on stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

	static final String BROADCAST = "com.lanrovo.hani.chaker.AudioCache.broadcast.";

	private final Map<String, Service> services = new HashMap<String, Service>();
	private ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	private int startId, printed;

	@Test
	public void run() throws Exception {
		start();
		for (String word : System.getProperty("intents", "START").trim().split("\\s+")) {
			String[] parts = word.split("=", 2);
			int from = sent().size();
			send(parts[0], parts.length > 1 ? parts[1] : null);
			// START starts no work.
			if (!parts[0].equals("START"))
				runUntil(() -> reported(from));
			print();
		}
		int from = sent().size();
		stop();
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
			runUntil(() -> reported(from));
		print();
	}

	/** Creates AudioCacheService, as Android does for the first start or bind. */
	AudioCacheService start() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		services.put(AudioCacheService.class.getName(), service);
		return service;
	}

	/** Hands the service the intent of an AudioCache action, as Android does for startService. */
	void send(String action, String value) {
		Intent intent = new Intent("com.lanrovo.hani.chaker.AudioCache.action." + action);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", value);
		intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", value);
		service.onStartCommand(intent, 0, ++startId);
	}

	void stop() {
		controller.destroy();
	}

	/**
	 * Starts every service that was asked for and runs the main looper, again and again, until
	 * done or ten seconds have passed; tells which.
	 */
	boolean runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedService()) != null;) {
				String name = intent.getComponent().getClassName();
				Service started = services.get(name);
				if (started == null) {
					started = Robolectric.buildService(
							Class.forName(name).asSubclass(Service.class), intent).create().get();
					services.put(name, started);
				}
				started.onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	/** Every broadcast sent so far, of any part. */
	static List<Intent> sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** The last AudioCache broadcast of that name, or null. */
	static Intent last(String name) {
		Intent result = null;
		for (Intent intent : sent())
			if (intent.getAction().equals(BROADCAST + name))
				result = intent;
		return result;
	}

	/** True once a broadcast after the first ones ends a piece of work. */
	private static boolean reported(int from) {
		for (Intent intent : sent().subList(from, sent().size()))
			if (!intent.getAction().endsWith(".STATUS_CHANGE")
					&& !intent.getAction().endsWith(".DOWNLOADING"))
				return true;
		return false;
	}

	private void print() {
		List<Intent> all = sent();
		for (; printed < all.size(); printed++) {
			Intent intent = all.get(printed);
			if (!intent.getAction().startsWith(BROADCAST))
				continue;
			StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
			for (String key : intent.getExtras().keySet())
				line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
						.append(intent.getExtras().get(key));
			System.out.println(line);
		}
	}
}
