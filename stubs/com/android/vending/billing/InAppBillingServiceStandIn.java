/*
 * Stand-in for the Play Store's billing service (not rebuilt). It answers as an unpaid store:
 * "inapp" is supported, a buy intent leads to the Play Store's purchase screen (which is not
 * written, so nothing is ever paid by itself), and no item is owned unless a test's own call to
 * addOwnedPurchase() adds one. Bound under Robolectric to the intent
 * com.android.vending.billing.InAppBillingService.BIND in the package com.android.vending.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** Only a test's own call makes an item owned. */
	public synchronized void addOwnedPurchase(String purchaseData, String signature) {
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
		String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (indexOf("productId", sku) >= 0) {
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return bundle;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
		purchaseScreen.setPackage("com.android.vending");
		purchaseScreen.putExtra("packageName", packageName);
		purchaseScreen.putExtra("sku", sku);
		purchaseScreen.putExtra("developerPayload", developerPayload);
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, 0));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
		String continuationToken) {
		// Unlike Play billing, type and continuation token are ignored, and no item list or
		// continuation token comes back.
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int index = indexOf("purchaseToken", purchaseToken);
		if (index < 0) {
			return RESULT_ITEM_NOT_OWNED;
		}
		ownedData.remove(index);
		ownedSignatures.remove(index);
		return RESULT_OK;
	}

	private int indexOf(String name, String value) {
		for (int i = 0; i < ownedData.size(); i++) {
			if (value != null && value.equals(field(ownedData.get(i), name))) {
				return i;
			}
		}
		return -1;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return null;
		}
	}
}
