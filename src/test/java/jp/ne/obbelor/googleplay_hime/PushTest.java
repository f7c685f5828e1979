/*
 * Checks push handling in two parts: GcmHelper.register() posting the registration id to a
 * Phone.Server and storing it in default SharedPreferences, and a received broadcast reaching
 * GcmService. For messages, appIs() sets whether the app counts as foreground or background, and
 * deliver() sends the broadcast, finds the started GcmService and runs it on the test thread. A
 * foreground message is expected to reach the running Hime as a dialog; a background one becomes a
 * notification only when ticker, title and text are all present.
 */
package jp.ne.obbelor.googleplay_hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.obbelor.gcm.GcmHelper;

/** Push messages: registration, and a message with the app in front or in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Default-preferences key holding the registration id once the server has accepted it.
	 */
	private static final String REG_ID = "jp.ne.obbelor.gcm_reg_id";

	private final Application app = RuntimeEnvironment.getApplication();
	private Phone.Server server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void registrationPostsTheIdAndStoresItOnlyWhenTheServerSaysOk() throws Exception {
		// Tests that expect a registration call Phone.setUp first; the one test that skips it
		// expects the Play services error dialog instead.
		Phone.setUp();
		server = new Phone.Server();
		server.reply("/gcm/register.php", 200, "OK");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The registration id is "1234:" plus a random hex string, so the test reads it back from
		// preferences rather than predicting it.
		new GcmHelper(activity).register("1234", server.url("/gcm/register.php"), "Hime/UA");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs().contains(REG_ID);
			}
		});
		Phone.Server.Request r = server.last("/gcm/register.php");
		String id = prefs().getString(REG_ID, "");
		// URL-encoded in the body, so "1234:abc" is sent as reg_id=1234%3Aabc.
		assertEquals("reg_id=" + java.net.URLEncoder.encode(id, "UTF-8"), r.body);
		assertEquals("Hime/UA", r.headers.getFirst("User-Agent"));
		// Stored next to the id; the second register call below finds both and sends nothing.
		assertEquals(1, prefs().getInt("jp.ne.obbelor.gcm_reg_ver", 0));

		// a stored id of this version is not registered again
		new GcmHelper(activity).register("1234", server.url("/gcm/register.php"), "Hime/UA");
		// A fixed sleep, since there is no event to wait for when no request should come.
		Thread.sleep(300);
		assertEquals(1, server.requests.size());
	}

	@Test
	public void nothingIsStoredWhenTheServerAnswersOtherwise() throws Exception {
		Phone.setUp();
		server = new Phone.Server();
		// Storing needs both a 200 status and an "OK" body; each path breaks one of them.
		server.reply("/ng", 200, "ERROR");
		server.reply("/404", 404, "OK");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new GcmHelper(activity).register("1234", server.url("/ng"), "UA");
		new GcmHelper(activity).register("1234", server.url("/404"), "UA");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.requests.size() == 2;
			}
		});
		// Gives any late preference write time to land before checking that none happened.
		Thread.sleep(300);
		assertNull(prefs().getString(REG_ID, null));
	}

	@Test
	public void withoutPlayServicesTheRecoverableErrorDialogShowsAndNothingIsSent() throws Exception {
		// No Phone.setUp, so com.google.android.gms is not installed, the check returns
		// SERVICE_MISSING and GcmHelper shows the recoverable error dialog.
		server = new Phone.Server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new GcmHelper(activity).register("1234", server.url("/gcm/register.php"), "UA");
		Thread.sleep(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertTrue(server.requests.isEmpty());
	}

	/**
	 * Makes this package the only running process with the given importance; the two message tests
	 * set it to foreground or background and expect a dialog or a notification to match.
	 */
	private void appIs(int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo();
		info.processName = app.getPackageName();
		info.importance = importance;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(info));
	}

	/** The broadcast as Play services delivers it, through the receiver to GcmService. */
	private void deliver(Bundle extras) {
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
		receive.addCategory(app.getPackageName());
		receive.putExtras(extras);
		app.sendBroadcast(receive);
		// Runs the receiver, which starts GcmService, before the started services are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		while (started.getComponent() == null) { // the billing service bound as Hime starts
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(GcmService.class.getName(), started.getComponent().getClassName());
		// Runs the IntentService's work directly on the test thread, so its effects can be checked
		// right after.
		Robolectric.buildIntentService(GcmService.class, started).create().handleIntent();
	}

	/**
	 * Absent fields are put as null values; the background test drops ticker, title or text this
	 * way.
	 */
	private static Bundle message(String ticker, String title, String text, String id) {
		Bundle b = new Bundle();
		b.putString("ticker", ticker);
		b.putString("title", title);
		b.putString("text", text);
		b.putString("id", id);
		return b;
	}

	@Test
	public void aMessageWithTheAppInFrontShowsItsTitleAndTextInADialog() throws Exception {
		Phone.setUp();
		// Hime must already be running so that newIntent has an activity to deliver the message
		// to.
		ActivityController<Hime> controller = Robolectric.buildActivity(Hime.class).setup();
		appIs(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

		deliver(message(null, "お知らせ", "イベント開始", null));

		// GcmService hands a foreground message to Hime through an activity intent rather than
		// showing it itself.
		Intent toHime = shadowOf(app).getNextStartedActivity();
		assertEquals(Hime.class.getName(), toHime.getComponent().getClassName());
		// a phone hands the intent to the running Hime's onNewIntent only when Hime is singleTop
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(toHime.getComponent(), 0).launchMode);
		controller.newIntent(toHime);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("お知らせ", shadowOf(dialog).getTitle());
		assertEquals("イベント開始", shadowOf(dialog).getMessage());
	}

	@Test
	public void aMessageInTheBackgroundIsANotificationOnlyWithTickerTitleAndText() {
		// Nothing is started here beyond the service that deliver() runs.
		appIs(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		deliver(message("新着", "お知らせ", "イベント開始", "7"));
		// The message's "id" string "7" becomes notification id 7.
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("新着", n.tickerText.toString());
		assertEquals("お知らせ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("イベント開始", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Each of these three lacks the ticker, title or text, and none of them may post a
		// notification, so the count stays at one.
		deliver(message(null, "t", "x", "8"));
		deliver(message("tick", "t", null, "9"));
		deliver(message("tick", null, "x", "10"));
		assertEquals(1, shadowOf(nm).size());
	}
}
