/*
 * Helpers for Robolectric tests. idle and waitFor drain the main looper, so broadcasts posted
 * there reach the lists that record fills. runStartedServices takes each queued service start and
 * runs that IntentService through create, handleIntent and destroy. server and serve give a
 * loopback HTTP server that returns fixed responses.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What every area's tests need: running the services that the code started, as Android would,
 * reading local broadcasts, and a local HTTP server.
 */
final class TestSupport {
	private TestSupport() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds, idling the main looper before each check so
		// posted work can make the condition true; fail then throws.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	/**
	 * Runs each IntentService that was started, in order, on the intent that started it.
	 */
	@SuppressWarnings({"unchecked", "deprecation"})
	static void runStartedServices() throws Exception {
		idle();
		// Idling after each service lets its broadcasts and any services it starts in turn be
		// handled by this same loop, which ends once no start is queued.
		for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
			// The started intent must name its component class; one without a component fails
			// here.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			idle();
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/**
	 * Collects the local broadcasts with the given actions.
	 */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> result = new ArrayList<>();
		for (Intent intent : intents) {
			// For example, an action a.b.DONE becomes DONE; an action without a dot stays whole,
			// since lastIndexOf gives -1.
			result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return result;
	}

	static HttpServer server() throws IOException {
		// Port 0 lets the system choose a free port, which serve reads back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	static String serve(HttpServer server, String path, final int status, final String type, final byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// An empty body gives length 0, which HttpServer treats as a chunked response.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
