/*
 * Holds one owned purchase as the billing service returned it: the raw JSON and its signature,
 * plus the product id and purchase token read from that JSON.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPurchase {
	private String	_originalJson;
	private String	_signature;
	private String	_productId;
	private String	_purchaseToken;

	/**
	 * Parses the purchase JSON that the billing service returned with its signature.
	 */
	public IabPurchase(String purchaseData, String signature) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);

		_originalJson = purchaseData;
		_signature = signature;
		// optString gives "" when a key is missing, so these are never null.
		_productId = json.optString("productId");
		_purchaseToken = json.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getProductId() {
		return _productId;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}
}
