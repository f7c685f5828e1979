/*
 * Drives the in-app purchase flow end to end: a page link in Hime starts IabActivity, which talks
 * to the billing service object from Phone.setUp() and to a local Phone.Server answering /create,
 * /conf and /delete. Each test starts Hime, calls buy(), and then either plays the purchase
 * screen's answer with storeReturns() or reads the error dialog with errorShown().
 * handBackToHime() closes the loop by passing IabActivity's result back to Hime. Fields are reset
 * by every test, and the URLs are set again on the shared IabManager each time Hime starts.
 */
package jp.ne.obbelor.googleplay_hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.obbelor.iab.IabActivity;
import jp.ne.obbelor.iab.IabManager;

/** The purchase flow from the page link iab-inapp:<sku> to the page the game server names. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Purchase data as the billing service keeps it: getBuyIntent matches owned items on productId
	 * "gem100" and consumePurchase matches on purchaseToken "tok-1".
	 */
	private static final String PAID = "{\"productId\":\"gem100\",\"purchaseToken\":\"tok-1\"}";

	/**
	 * Null when a test starts Hime without a billing service, so only tests that pass true or
	 * their own service may call addOwnedPurchase on it.
	 */
	private InAppBillingServiceStandIn store;
	private Phone.Server server;
	private Hime hime;
	/**
	 * Kept so handBackToHime can deliver IabActivity's result against the same intent and request
	 * code that Hime started.
	 */
	private ShadowActivity.IntentForResult launched;
	private IabActivity iab;

	@Before
	public void setUp() throws Exception {
		// Default answers for every test; a test changes one by calling reply again for the same
		// path before startHime.
		server = new Phone.Server();
		server.reply("/create", 200, "OK|payload-1");
		server.reply("/delete", 200, "OK");
		server.reply("/conf", 200, "YES|http://game.example/thanks");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void startHime(boolean playStore) {
		// False passes null, which leaves no billing service for IabActivity to bind; the 1004
		// test depends on that.
		startHime(playStore ? Phone.setUp() : null);
	}

	private void startHime(InAppBillingServiceStandIn playStore) {
		store = playStore;
		hime = Robolectric.buildActivity(Hime.class).setup().get();
		// Arguments go in the order confirm, create, delete, each pointing at this test's own
		// server port.
		IabManager.commonInstance().setUrls(server.url("/conf"), server.url("/create"), server.url("/delete"));
	}

	/** The page follows iab-inapp:<sku>; Hime launches IabActivity for it. */
	private void buy(String sku) {
		// True means Hime takes the iab-inapp: link itself instead of letting the WebView load it.
		assertTrue(shadowOf(Phone.webView(hime)).getWebViewClient()
			.shouldOverrideUrlLoading(Phone.webView(hime), "iab-inapp:" + sku));
		// The next activity Hime started for a result; Robolectric only records it, so IabActivity
		// is built by hand from its intent.
		launched = shadowOf(hime).getNextStartedActivityForResult();
		assertEquals(IabManager.REQUEST_CODE, launched.requestCode);
		iab = Robolectric.buildActivity(IabActivity.class, launched.intent).setup().get();
	}

	/**
	 * Polled because the buy screen only opens after the /create answer arrives; it is true once
	 * IabActivity has sent the BUY_INTENT from getBuyIntent.
	 */
	private Callable<Boolean> buyScreenShown() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(iab).getLastIntentSenderRequest() != null;
			}
		};
	}

	private Callable<Boolean> finished() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return iab.isFinishing();
			}
		};
	}

	/** What the Play Store's purchase screen returns; only the test delivers it. */
	private void storeReturns(int resultCode, int response, String data) {
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", response);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		result.putExtra("INAPP_DATA_SIGNATURE", "sig-1");
		// The request code is read back from IabActivity's own IntentSender request, so the result
		// lands where IabActivity expects it; the signature always matches the one tests pass to
		// addOwnedPurchase.
		shadowOf(iab).callOnActivityResult(shadowOf(iab).getLastIntentSenderRequest().requestCode, resultCode, result);
	}

	private void handBackToHime() {
		// Feeds IabActivity's result code and intent to Hime as the system would on return.
		shadowOf(hime).receiveResult(launched.intent, shadowOf(iab).getResultCode(), shadowOf(iab).getResultIntent());
	}

	/**
	 * Waits for the error dialog, presses its OK button, then checks that IabActivity finished
	 * with RESULT_CANCELED; the returned title ends with ":" and the error code.
	 */
	private String errorShown() throws Exception {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(finished());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
		return title;
	}

	@Test
	public void aPaidPurchaseIsCheckedConsumedAndHimeLoadsTheServersPage() throws Exception {
		startHime(true);
		CookieManager.getInstance().setCookie("http://game.example/", "sid=player-1");
		// Tells Hime a game page started, so the /create request below can carry the cookie set
		// for that host.
		shadowOf(Phone.webView(hime)).getWebViewClient().onPageStarted(Phone.webView(hime), "http://game.example/shop", null);
		buy("gem100");
		Phone.waitFor(buyScreenShown());
		assertEquals("productId=gem100", server.last("/create").body);
		assertEquals("sid=player-1", server.last("/create").headers.getFirst("Cookie"));

		store.addOwnedPurchase(PAID, "sig-1"); // what paying on the purchase screen would do
		// Response 0 with RESULT_OK is a paid answer; the purchase must already be owned so the
		// later consume finds tok-1.
		storeReturns(Activity.RESULT_OK, 0, PAID);
		Phone.waitFor(finished());

		assertEquals("purchase=" + PAID + "&signature=sig-1", server.last("/conf").body);
		assertTrue(server.last("/conf").headers.getFirst("User-Agent").contains("HIME_ver09"));
		// Empty because consumePurchase removed tok-1 from the store after the server answered
		// YES.
		assertTrue(IabManager.commonInstance().getPurchases().isEmpty());
		handBackToHime();
		// The URL after "YES|" in the /conf answer is the page Hime loads.
		assertEquals("http://game.example/thanks", shadowOf(Phone.webView(hime)).getLastLoadedUrl());
	}

	@Test
	public void aRefusedPayloadIsError3001() throws Exception {
		// Any /create answer other than "OK|payload" must stop the flow before the buy screen.
		server.reply("/create", 200, "NG");
		startHime(true);
		buy("gem100");
		assertTrue(errorShown().endsWith(":3001"));
	}

	@Test
	public void withoutTheBillingServiceItIsError1004() throws Exception {
		startHime(false);
		buy("gem100");
		assertTrue(errorShown().endsWith(":1004"));
		// The missing billing service is detected before /create is ever requested.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aCancelledPurchaseDeletesThePayload() throws Exception {
		startHime(true);
		buy("gem100");
		Phone.waitFor(buyScreenShown());
		// A cancelled screen returns no purchase data; IabActivity cancels at once, and the
		// /delete request follows later, so it is awaited.
		storeReturns(Activity.RESULT_CANCELED, 1, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.last("/delete") != null;
			}
		});
		// The payload comes from the "OK|payload-1" answer to /create.
		assertEquals("payload=payload-1", server.last("/delete").body);
	}

	@Test
	public void aCheckAnsweringNoLoadsItsPageButKeepsThePurchase() throws Exception {
		server.reply("/conf", 200, "NO|http://game.example/sorry");
		startHime(true);
		buy("gem100");
		Phone.waitFor(buyScreenShown());
		store.addOwnedPurchase(PAID, "sig-1");
		storeReturns(Activity.RESULT_OK, 0, PAID);
		Phone.waitFor(finished());
		// With NO the purchase is not consumed, so the store still lists one item.
		assertEquals(1, IabManager.commonInstance().getPurchases().size());
		handBackToHime();
		assertEquals("http://game.example/sorry", shadowOf(Phone.webView(hime)).getLastLoadedUrl());
	}

	@Test
	public void anAlreadyOwnedItemIsSentAndConsumedInsteadOfBoughtAgain() throws Exception {
		startHime(true);
		// Owned before the buy, so getBuyIntent answers 7 (already owned) for gem100 and no buy
		// screen opens; the owned purchase goes to /conf and is consumed instead, with the payload
		// deleted.
		store.addOwnedPurchase(PAID, "sig-1");
		buy("gem100");
		Phone.waitFor(finished());
		assertNotNull(server.last("/delete"));
		assertEquals("purchase=" + PAID + "&signature=sig-1", server.last("/conf").body);
		assertTrue(IabManager.commonInstance().getPurchases().isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(iab).getResultCode());
	}

	@Test
	public void anOwnedItemMissingFromThePurchasesListIsError4001() throws Exception {
		// the store says the item is owned, but its purchase is gone when the list is asked for
		startHime(Phone.setUp(new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				// The super bundle keeps RESPONSE_CODE and the signature list; only the data list
				// is emptied.
				Bundle none = super.getPurchases(apiVersion, packageName, type, token);
				none.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				return none;
			}
		}));
		store.addOwnedPurchase(PAID, "sig-1");
		buy("gem100");
		assertTrue(errorShown().endsWith(":4001"));
		assertNull(server.last("/conf"));
	}
}
