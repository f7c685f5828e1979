/*
 * Drives the Hime activity under Robolectric by calling its WebViewClient and key handler
 * directly, then checks the intents it starts, the URLs and page data given to the WebView, and
 * the shared preferences it writes. Each test starts from setUp, which binds billing and sets the
 * network operator before the activity is built. start can rebuild the activity with another
 * intent to act as a fresh launch.
 */
package jp.ne.obbelor.googleplay_hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Page links, the affiliate link, and the keys and buttons of the game shell. */
@RunWith(RobolectricTestRunner.class)
public class HimeLinksTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Hime hime;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// Must run before the activity is built so that its billing bind finds the service.
		Phone.setUp();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name shows up upper-cased as "DOCOMO" in the user agent and in the
		// affiliate link's c parameter, as the tests below expect.
		shadowOf(tm).setNetworkOperatorName("docomo");
		start(new Intent(app, Hime.class));
	}

	private void start(Intent intent) {
		// setup() takes the activity through create, start and resume; the WebView and its client
		// are fetched anew each time.
		hime = Robolectric.buildActivity(Hime.class, intent).setup().get();
		webView = Phone.webView(hime);
		client = shadowOf(webView).getWebViewClient();
	}

	private Intent follow(String url) {
		// true means Hime handled the link itself; the returned intent is null when it started
		// nothing.
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(hime).getNextStartedActivity();
	}

	/** The affiliate link opens the browser and stays in the WebView too. */
	private Intent followAffiliate(String url) {
		assertFalse(client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(hime).getNextStartedActivity();
	}

	@Test
	public void linksOpenMailDialerAndBrowserOrReloadForIab() {
		Intent mail = follow("mailto:support@game.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@game.example", mail.getDataString());

		Intent dial = follow("tel:0312345678");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());

		Intent browser = follow("browser:http://news.example/a?b=1");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/a?b=1", browser.getDataString());

		webView.loadUrl("http://game.example/shop");
		// An iab: link is handled without starting an activity, and the WebView is not sent to a
		// new URL.
		assertNull(follow("iab:gem100//this//target"));
		assertEquals("http://game.example/shop", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void anOrdinaryLinkStaysWithTheAppUserAgentAndLogsTheFirstLaunchOnce() {
		SharedPreferences prefs = app.getSharedPreferences("Preference Name", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("Launched", false));

		// The first ordinary link the WebView keeps also sets the "Launched" flag.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://game.example/mypage"));
		assertNull(shadowOf(hime).getNextStartedActivity());
		assertTrue(prefs.getBoolean("Launched", false));
		String ua = webView.getSettings().getUserAgentString();
		assertEquals(hime.UserAgent(), ua);
		// The user agent ends in a fixed suffix holding the operator, then a colon and at least 24
		// Base64 characters.
		assertTrue(ua, ua.matches(".*/AMBITION_UA/GooglePlay/Android-DOCOMO/HIME_ver09:[A-Za-z0-9+/=]{24,}"));
		// the encoded id is the same for each start of this install
		start(new Intent(app, Hime.class));
		assertEquals(ua, hime.UserAgent());
	}

	@Test
	public void theAffiliateLinkOpensTheBrowserAndAViewLaunchSoonAfterReopensThePage() {
		// an install whose encoded id holds a '+'
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("uuid", "player-8").commit();
		// Rebuilt so the stored id is read at start.
		start(new Intent(app, Hime.class));
		// The sp_aurl value is percent-encoded; once decoded it is the browser target, whose own
		// a=1 is kept and to which c and id are added.
		Intent browser = followAffiliate("http://game.example/event?p=1&sp_aurl=http%3A%2F%2Faff.example%2Fclick%3Fa%3D1");
		Uri uri = browser.getData();
		assertEquals("aff.example", uri.getHost());
		assertEquals("1", uri.getQueryParameter("a"));
		assertEquals("DOCOMO/GooglePlay", uri.getQueryParameter("c"));
		// The id is everything after the last ':' of the user agent and must reach the link
		// unchanged.
		String id = hime.UserAgent().substring(hime.UserAgent().lastIndexOf(':') + 1);
		assertTrue(id, id.contains("+"));
		assertEquals(id, uri.getQueryParameter("id"));

		SharedPreferences affili = app.getSharedPreferences("affili", Context.MODE_PRIVATE);
		// The saved return URL is the page up to and including the '&' before sp_aurl.
		assertEquals("http://game.example/event?p=1&", affili.getString("reaccess_url", ""));

		start(new Intent(Intent.ACTION_VIEW, Uri.parse("hime://back")));
		assertEquals("http://game.example/event?p=1&", shadowOf(webView).getLastLoadedUrl());

		followAffiliate("http://game.example/event?p=1&sp_aurl=http://aff.example/click");
		// Back-dating the save time by 301 seconds makes the next return too late: Hime loads its
		// start page by data and loads no URL.
		affili.edit().putLong("reaccess_save_utime", System.currentTimeMillis() - 301000L).commit();
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("hime://back")));
		assertNull(shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("http://game.example"));
	}

	/**
	 * Feeds page-finished events in order, which builds the page history that return and back
	 * walk.
	 */
	private void finished(String... urls) {
		for (String url : urls) {
			client.onPageFinished(webView, url);
		}
	}

	private void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void returnAndBackGoToThePreviousPageHomeAsksAndBackAtTheFirstPageAsksToQuit() {
		finished("http://game.example/a", "http://game.example/b", "http://game.example/c");
		// The menu key shows the button bar, the second child of the WebView's parent.
		hime.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ViewGroup bar = (ViewGroup) ((ViewGroup) webView.getParent()).getChildAt(1);

		bar.getChildAt(2).performClick(); // return
		assertEquals("http://game.example/b", shadowOf(webView).getLastLoadedUrl());
		finished("http://game.example/b");

		hime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("http://game.example/a", shadowOf(webView).getLastLoadedUrl());
		finished("http://game.example/a");

		// Home asks before leaving; after the positive answer a new start page is loaded by data,
		// distinct from the one the launch loaded.
		bar.getChildAt(3).performClick(); // home
		webView.loadUrl("http://game.example/a");
		Object startPage = shadowOf(webView).getLastLoadDataWithBaseURL();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNotSame(startPage, shadowOf(webView).getLastLoadDataWithBaseURL());
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("http://game.example"));

		// At the first page back asks to quit: the negative answer keeps the activity, the
		// positive one finishes it.
		hime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(hime.isFinishing());
		hime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hime.isFinishing());
	}
}
