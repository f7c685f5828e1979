/*
 * Prepares the Robolectric application to look like a phone and gives the Hime tests shared
 * helpers. setUp registers a Play services package and answers the same bind intent IabManager
 * sends with a given billing service object, so the activity's bind connects at once. webView
 * finds the activity's WebView, waitFor pumps the main looper until a condition holds, and Server
 * is an HTTP server on a free local port whose replies tests set per path and whose requests they
 * inspect afterwards.
 */
package jp.ne.obbelor.googleplay_hime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the device parts a phone has, and a game server on 127.0.0.1. */
public final class Phone {
	private Phone() {
	}

	/** Installs Play services and binds the Play Store billing stand-in, as a phone has them. */
	public static InAppBillingServiceStandIn setUp() {
		// Uses a new billing service object built on the test application.
		return setUp(new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()));
	}

	public static InAppBillingServiceStandIn setUp(InAppBillingServiceStandIn store) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Only the package name is set on the installed package.
		shadowOf(app.getPackageManager()).installPackage(gms);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		// Action and package match the intent IabManager binds with; any other intent would leave
		// set-up undone.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()), store);
		return store;
	}

	public static WebView webView(Hime hime) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) hime.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < frame.getChildCount(); i++) {
			View v = frame.getChildAt(i);
			if (v instanceof WebView) {
				return (WebView) v;
			}
		}
		// Thrown when no direct child of the content frame is a WebView.
		throw new AssertionError("no WebView");
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after ten seconds, checking about every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs anything the background threads posted since the last round.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** A game server on 127.0.0.1: answers each path with its set reply and records requests. */
	public static final class Server implements HttpHandler {
		public static final class Request {
			public String path, query, body;
			public com.sun.net.httpserver.Headers headers;
		}

		/**
		 * Written on the server's thread and read by the test, hence the concurrent types.
		 */
		public final List<Request> requests = new CopyOnWriteArrayList<Request>();
		private final Map<String, String> replies = new ConcurrentHashMap<String, String>();
		private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
		private final HttpServer server;

		public Server() throws IOException {
			// Port 0 lets the system pick a free port; url and port read it back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this);
			server.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		public int port() {
			return server.getAddress().getPort();
		}

		public void reply(String path, int status, String body) {
			statuses.put(path, status);
			replies.put(path, body);
		}

		/**
		 * Searches newest first, so a path asked for twice gives its latest request; null if it
		 * was never asked for.
		 */
		public Request last(String path) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).path.equals(path)) {
					return requests.get(i);
				}
			}
			return null;
		}

		public void stop() {
			server.stop(0);
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Request r = new Request();
			r.path = exchange.getRequestURI().getPath();
			r.query = exchange.getRequestURI().getRawQuery();
			r.headers = exchange.getRequestHeaders();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] b = new byte[4096];
			// Reads the whole body before answering.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			r.body = buf.toString("UTF-8");
			requests.add(r);
			String reply = replies.containsKey(r.path) ? replies.get(r.path) : "";
			byte[] out = reply.getBytes("UTF-8");
			Integer status = statuses.get(r.path);
			// A path with no set reply gets 404 and an empty body; length -1 tells HttpExchange
			// there is no body.
			exchange.sendResponseHeaders(status == null ? 404 : status, out.length == 0 ? -1 : out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		}
	}
}
