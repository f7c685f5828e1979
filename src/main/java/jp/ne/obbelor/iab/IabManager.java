/*
 * Holds one shared manager: initialize keeps the application context and user agent and binds to
 * the Play Store's billing service, whose connection callback decides whether set-up is done.
 * onResume binds again after the connection was lost, and onDestroy unbinds and marks the manager
 * disposed until the next initialize. Billing calls go through the bound service and give null, an
 * empty list or nothing without it. Payload calls POST form data to the URLs from setUrls on their
 * own threads, with the user agent and the cookie kept by setSessionId.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Keeps the connection to the Play Store's billing service and talks to the game server for the
 * purchase flow that IabActivity runs.
 */
public class IabManager {
	/**
	 * The request code with which launchPurchaseFlow starts IabActivity.
	 */
	public static final int				REQUEST_CODE			= 10001;

	/**
	 * Passed as the API version to every billing service call.
	 */
	private static final int			API_VERSION				= 3;
	private static final String			ITEM_TYPE_INAPP			= "inapp";

	/**
	 * Returned by connectToBackend when no response was handled.
	 */
	private static final int			ERROR_PROTOCOL			= -1;
	/**
	 * Returned by connectToBackend when the request failed with an IOException.
	 */
	private static final int			ERROR_IO				= -2;

	/**
	 * Created lazily by commonInstance; all callers share its fields.
	 */
	private static IabManager			_instance;

	private Context						_context;
	private String						_userAgent;
	private String						_cookie;
	private String						_confUrl;
	private String						_createPayloadUrl;
	private String						_deletePayloadUrl;

	private IInAppBillingService		_service;
	private ServiceConnection			_serviceConnection;
	private boolean						_setupDone;
	private boolean						_disposed;

	public interface OnCreateDevPayloadResultListener {
		void onCreateDevPayloadResult(String devPayload);
	}

	private IabManager() {
	}

	/**
	 * synchronized so that threads calling first at the same moment get the same instance.
	 */
	public static synchronized IabManager commonInstance() {
		if (_instance == null) {
			_instance = new IabManager();
		}
		return _instance;
	}

	public void initialize(Context context, String userAgent) {
		// The application context outlives any activity, so the binding and the package name stay
		// valid across screens.
		_context = context.getApplicationContext();
		_userAgent = userAgent;
		// Resetting the flags lets a manager disposed by onDestroy be set up again.
		_disposed = false;
		_setupDone = false;
		_service = null;
		bindService();
	}

	/**
	 * Binds to the Play Store's billing service. Set-up is done once the service is connected and
	 * supports "inapp" items at API version 3.
	 */
	private void bindService() {
		_serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				_service = IInAppBillingService.Stub.asInterface(service);
				try {
					// Set-up counts as done only when the service answers 0 (OK) for "inapp" at
					// version 3; a null binder or a remote failure leaves it false.
					_setupDone = (_service != null)
							&& (_service.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP) == 0);
				} catch (RemoteException e) {
					_setupDone = false;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Connection lost: onResume binds again
				_context.unbindService(this);
				_serviceConnection = null;
				// With no service, getBuyIntent, getPurchases and consumePurchase return early
				// until the next connection.
				_service = null;
				_setupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind fails, the connection is dropped so that onResume tries again.
		if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
			_serviceConnection = null;
		}
	}

	public boolean isSetupDone() {
		return _setupDone;
	}

	public boolean isDisposed() {
		return _disposed;
	}

	public void onResume() {
		// Binds only when initialize has run, onDestroy has not, and no connection is held.
		if (!_disposed && _context != null && _serviceConnection == null) {
			bindService();
		}
	}

	public void onDestroy() {
		// Marking disposed first keeps onResume from binding again.
		_disposed = true;
		_setupDone = false;
		if (_serviceConnection != null) {
			_context.unbindService(_serviceConnection);
			_serviceConnection = null;
		}
		_service = null;
	}

	public void setUrls(String confUrl, String createPayloadUrl, String deletePayloadUrl) {
		_confUrl = confUrl;
		_createPayloadUrl = createPayloadUrl;
		_deletePayloadUrl = deletePayloadUrl;
	}

	/**
	 * Keeps the WebView's session cookie for the page, so the game server sees the player's
	 * session in the purchase requests.
	 */
	public void setSessionId(String url) {
		// A null or empty cookie leaves the earlier one in place.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (!TextUtils.isEmpty(cookie)) {
			_cookie = cookie;
		}
	}

	/**
	 * POSTs the form data to the game server and hands the response to the handler.
	 * @return a negative number when no response was handled, 0 or more otherwise
	 */
	public int connectToBackend(String url, String postData, ResponseHandler<Boolean> responseHandler) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("User-Agent", _userAgent);
		if (_cookie != null) {
			httpPost.addHeader("Cookie", _cookie);
		}
		// The body is sent as UTF-8 text exactly as the caller built it.
		StringEntity entity = new StringEntity(postData, "UTF-8");
		entity.setContentType("application/x-www-form-urlencoded");
		httpPost.setEntity(entity);

		int result;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 1 when the handler returned true, 0 when false; createDevPayload's handler returns
			// false for any status but 200, so such a reply gives 0.
			result = httpClient.execute(httpPost, responseHandler) ? 1 : 0;
		} catch (ClientProtocolException e) {
			result = ERROR_PROTOCOL;
		} catch (IOException e) {
			result = ERROR_IO;
		}
		// Each call makes and shuts down its own client, so no connection is reused between calls.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * Asks the game server for a developer payload and hands its response body (null when it
	 * failed) to the listener on the calling thread.
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
		// Created on the calling thread, so that thread must have a Looper; the listener runs
		// there.
		final Handler handler = new Handler();

		new Thread(new Runnable() {
			public void run() {
				// The one-element array lets the response handler hand the body out; it stays null
				// for a non-200 status or a failed request.
				final String[] body = new String[1];
				connectToBackend(_createPayloadUrl, "productId=" + productId, new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							return false;
						}
						body[0] = EntityUtils.toString(response.getEntity(), "UTF-8");
						return true;
					}
				});
				// Posted once the request has ended, whatever its result.
				handler.post(new Runnable() {
					public void run() {
						listener.onCreateDevPayloadResult(body[0]);
					}
				});
			}
		}).start();
	}

	public void deleteDevPayload(final String devPayload) {
		new Thread(new Runnable() {
			public void run() {
				// The result is not reported to anyone.
				connectToBackend(_deletePayloadUrl, "payload=" + devPayload, new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity activity, String sku) {
		Intent intent = new Intent(activity, IabActivity.class);
		// IabActivity reads these extras; its result comes back to the calling activity with
		// REQUEST_CODE.
		intent.putExtra("productId", sku);
		intent.putExtra("confUrl", _confUrl);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public Bundle getBuyIntent(String productId, String devPayload) {
		// null when the service is not bound or the remote call fails.
		if (_service == null) {
			return null;
		}
		try {
			return _service.getBuyIntent(API_VERSION, _context.getPackageName(), productId, ITEM_TYPE_INAPP, devPayload);
		} catch (RemoteException e) {
			return null;
		}
	}

	public int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		// A missing code counts as 0 (OK); the Number cast accepts an Integer or a Long.
		return (code == null) ? 0 : ((Number) code).intValue();
	}

	public int getResponseCodeFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		return (extras == null) ? 0 : getResponseCodeFromBundle(extras);
	}

	/**
	 * The owned "inapp" purchases, following the continuation token; empty when there is no
	 * service.
	 */
	public ArrayList<IabPurchase> getPurchases() {
		ArrayList<IabPurchase> purchases = new ArrayList<IabPurchase>();
		if (_service == null) {
			return purchases;
		}
		String continuationToken = null;
		try {
			do {
				// A null token asks for the first page; later rounds pass the token the previous
				// page returned.
				Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				// A non-zero response code ends paging and keeps the purchases gathered so far.
				if (getResponseCodeFromBundle(owned) != 0) {
					break;
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are read as parallel: item i of one belongs with
				// item i of the other.
				for (int i = 0; i < dataList.size(); i++) {
					purchases.add(new IabPurchase(dataList.get(i), signatureList.get(i)));
				}
				// A null or empty token ends the loop.
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));
		} catch (RemoteException e) {
		} catch (JSONException e) {
		}
		// A remote or JSON failure also ends early, returning what was gathered so far.
		return purchases;
	}

	public void consumePurchase(String token) {
		if (_service == null) {
			return;
		}
		try {
			// The response of the consume call is not checked.
			_service.consumePurchase(API_VERSION, _context.getPackageName(), token);
		} catch (RemoteException e) {
		}
	}
}
