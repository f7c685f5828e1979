/*
 * Runs the tracking library against a local Phone.Server that answers every endpoint with OK and
 * /status with an XML document, with library settings written into the app's metadata bundle
 * before each call. Helpers count requests by path: received() is polled until a count is reached,
 * while count() sleeps first so a test can check that no further request arrived. The tests cover
 * the first start and its browser launch, economy mode, the packet status stop, the consent
 * dialogs that switch sending off and back on, the browser URL, and the install referrer. State
 * carries between calls through the library's preference file, so several tests call track or the
 * dialogs twice in order.
 */
package jp.sysavik.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.obbelor.googleplay_hime.Phone;
import jp.sysavik.tracking.android.permission.DialogType;

/**
 * The tracking library against a tracking server on 127.0.0.1, reached through the JVM's HTTP
 * proxy settings so that API_URL stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	/**
	 * Both statuses active; track saves packetStatus from this answer into the preference file.
	 */
	private static final String STATUS =
		"<?xml version=\"1.0\"?><app><browserStatus>active</browserStatus><packetStatus>active</packetStatus></app>";

	private final Application app = RuntimeEnvironment.getApplication();
	private Phone.Server server;
	private Bundle meta;

	@Before
	public void setUp() throws Exception {
		server = new Phone.Server();
		for (String path : new String[] {"/track", "/event", "/course", "/order"}) {
			server.reply(path, 200, "OK");
		}
		server.reply("/status", 200, STATUS);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// The app's own metadata bundle, so keys put here are what the library reads on its next
		// call.
		meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
			.applicationInfo.metaData;
		meta.putString("SYSAVIK_REDIRECT_URL", "http://game.example/welcome");
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private SharedPreferences prefs() {
		// The file the library keeps its state in, such as packetStatus, sendData and the track
		// flag.
		return app.getSharedPreferences("YOUR_SYSAVIK_ACCESS_CODE", Context.MODE_PRIVATE);
	}

	private int requests(String path) {
		int n = 0;
		for (Phone.Server.Request r : server.requests) {
			// Counts exact path matches; the query string is kept apart in Request.query.
			n += r.path.equals(path) ? 1 : 0;
		}
		return n;
	}

	private Callable<Boolean> received(final String path, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// At least, not exactly, so a request that arrives later does not make the wait
				// fail.
				return requests(path) >= count;
			}
		};
	}

	/** The requests that reached the path once the library's threads had time to send. */
	private int count(String path) throws Exception {
		// Waits a fixed time first, so a request that should not have been sent would already be
		// counted.
		Thread.sleep(300);
		return requests(path);
	}

	@Test
	public void trackAsksTheStatusOpensTheBrowserOnceAndSendsTheStart() throws Exception {
		// With the browser set to "activity", the first track opens the virgin URL; the second
		// track below opens nothing.
		meta.putString("SYSAVIK_BROWSER", "activity");
		SysaVikConnector.track(app);
		Phone.waitFor(received("/track", 1));

		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://log.adtrack.example/virgin?xa="));
		assertEquals("active", prefs().getString("packetStatus", null));
		assertTrue(server.last("/track").query.startsWith("xa="));
		// The status request carries the access code in an auth header.
		assertEquals("YOUR_SYSAVIK_ACCESS_CODE", server.last("/status").headers.getFirst("auth"));

		SysaVikConnector.track(app);
		Phone.waitFor(received("/track", 2));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void economyModeSendsTheStartOnlyOnceItHasGoneThrough() throws Exception {
		meta.putBoolean("SYSAVIK_ECONOMY_MODE", true);
		// The first start fails with 500, so it must not count as sent.
		server.reply("/track", 500, "");
		SysaVikConnector.track(app);
		Phone.waitFor(received("/track", 1));
		server.reply("/track", 200, "OK");
		// The second start gets 200, which sets TRACK_FLG; a third track then asks /status again
		// but sends no further start, leaving two /track requests after three /status ones.
		SysaVikConnector.track(app);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getBoolean(Rest.TRACK_FLG, false);
			}
		});
		SysaVikConnector.track(app);
		Phone.waitFor(received("/status", 3));
		assertEquals(2, count("/track"));
	}

	@Test
	public void trackSavesThePacketStatusWithoutABrowserSettingOrStatusValues() throws Exception {
		SysaVikConnector.track(app);
		// Checked straight after the call with no wait, so track must have stored the status
		// before returning.
		assertEquals("active", prefs().getString("packetStatus", null));
		Phone.waitFor(received("/track", 1));

		prefs().edit().clear().commit();
		meta.putString("SYSAVIK_BROWSER", "activity");
		// An empty status answer still leaves packetStatus at "active" and opens no browser, even
		// with the browser setting on.
		server.reply("/status", 200, "<app/>");
		SysaVikConnector.track(app);
		assertEquals("active", prefs().getString("packetStatus", null));
		assertNull(shadowOf(app).getNextStartedActivity());
		Phone.waitFor(received("/track", 2));
	}

	@Test
	public void anAppWithoutMetaDataStillAsksTheStatusAndSendsTheStart() throws Exception {
		// With no metadata at all, the receiver, getBrowserUrl and track must still run, and the
		// status is asked exactly once.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
			.applicationInfo.metaData = null;
		new SysaVikInstallReceiver().onReceive(app, new Intent().putExtra("referrer", "campaign-1"));
		assertTrue(SysaVikConnector.getBrowserUrl(app).startsWith("http://log.adtrack.example/virgin?xa="));
		SysaVikConnector.track(app);
		Phone.waitFor(received("/track", 1));
		assertEquals(1, requests("/status"));
	}

	@Test
	public void eventsReachTheirFunctionsUnlessThePacketStatusIsStop() throws Exception {
		SysaVikConnector.event(app, "tutorial", "m1");
		SysaVikConnector.addCourse(app, "c1", "m1");
		SysaVikConnector.changeCourse(app, "c2", "m1");
		// A null last argument is still sent; the three course calls make the three /course
		// requests awaited below.
		SysaVikConnector.removeCourse(app, "c2", null);
		SysaVikConnector.order(app, "o1", 500, "m1");
		Phone.waitFor(received("/event", 1));
		Phone.waitFor(received("/course", 3));
		Phone.waitFor(received("/order", 1));
		assertTrue(server.last("/order").query.startsWith("xa="));

		// Once packetStatus is "stop", events stay off the network, so /event keeps its earlier
		// count of one.
		prefs().edit().putString("packetStatus", "stop").commit();
		SysaVikConnector.event(app, "tutorial", "m1");
		assertEquals(1, count("/event"));
	}

	private AlertDialog dialog() {
		// Lets the dialog post to the main looper before the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the button's handler posts before the test checks preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theConsentDialogAsksFirstAndNoStopsAllSending() throws Exception {
		meta.putString("SYSAVIK_ALERT_TITLE", "解析への同意");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Called before consent is given; after NO, even this start must send nothing, as the
		// empty request list below shows.
		SysaVikConnector.track(app);
		SysaVikConnector.setupPermission(DialogType.button, activity);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs().getBoolean("sendData", true));
		SysaVikConnector.event(app, "e", null);
		assertEquals(0, count("/event"));
		assertTrue(server.requests.isEmpty());

		// Shows the dialog again; YES turns sendData on and the start is then sent.
		SysaVikConnector.repairPermission(DialogType.button, activity);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("sendData", false));
		Phone.waitFor(received("/track", 1));
	}

	@Test
	public void theCheckboxDialogRefusesWhenTickedAndTracksWhenNot() throws Exception {
		meta.putString("SYSAVIK_ALERT_TITLE", "解析への同意");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		SysaVikConnector.setupPermission(DialogType.checkbox, activity);
		AlertDialog dialog = dialog();
		((CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean("sendData", true));
		assertEquals(0, count("/status"));

		SysaVikConnector.repairPermission(DialogType.checkbox, activity);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("sendData", false));
		Phone.waitFor(received("/track", 1));
	}

	@Test
	public void getBrowserUrlGivesTheVirginUrlWithoutOpeningAnything() {
		String url = SysaVikConnector.getBrowserUrl(app);
		// Only URL-safe characters follow xa=, and a second call gives the same URL.
		assertTrue(url, url.matches("http://log\\.adtrack\\.example/virgin\\?xa=[A-Za-z0-9%.*_-]+"));
		assertEquals(url, SysaVikConnector.getBrowserUrl(app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theInstallReceiverStoresTheReferrerAndOpensTheBrowserOnAMatch() {
		SysaVikInstallReceiver receiver = new SysaVikInstallReceiver();
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "campaign-1");

		// With no SYSAVIK_REFERRER set, the referrer is only stored and no browser opens.
		receiver.onReceive(app, install);
		assertEquals("campaign-1", SysaVikInstallReceiver.getReferrer(app));
		assertNull(shadowOf(app).getNextStartedActivity());

		meta.putString("SYSAVIK_REFERRER", "campaign-1");
		// A matching referrer with the "refferer" browser value, spelled as it stands, opens the
		// virgin URL.
		meta.putString("SYSAVIK_BROWSER", "refferer");
		receiver.onReceive(app, install);
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
			.startsWith("http://log.adtrack.example/virgin?xa="));
	}
}
