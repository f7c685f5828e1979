/*
 * Runs a single in-app purchase behind a white screen that blocks input. onCreate reads the
 * productId and confUrl extras, checks the IabManager singleton and asks it for a developer
 * payload. onCreateDevPayloadResult then launches the billing buy intent, or, for an item already
 * owned, looks up the owned purchase. A successful buy comes back through onActivityResult, and
 * the purchase JSON and signature are posted to the backend on a worker thread whose replies are
 * handed back to the main thread. The outcome is kept in _resultCode and _resultData, which
 * finish() passes to setResult; failures go through showErrorDialog, which cancels the activity.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class IabActivity extends Activity implements IabManager.OnCreateDevPayloadResultListener {
	/**
	 * nextInt(9999) returns 0..9998, so the request code falls in 1..9999 and is fixed once the
	 * class loads; onActivityResult uses it to pick out the purchase flow's result.
	 */
	private static final int	REQUEST_CODE		= new Random().nextInt(9999) + 1;
	/**
	 * Created in onCreate before any path that can reach showErrorDialog, which dismisses it.
	 */
	private ProgressDialog		_progressDialog;

	private String				_productId;
	private String				_confUrl;
	/**
	 * Payload with its prefix removed, kept so a cancelled or already-owned purchase can delete it
	 * through IabManager.
	 */
	private String				_devPayload;

	/**
	 * Pending activity result; set both fields before calling finish(), because finish() reports
	 * them.
	 */
	private int					_resultCode;
	private Intent				_resultData;

	/**
	 * エラーダイアログを表示
	 */
	private void showErrorDialog(final int errorCode, final String errorMsg) {
		_progressDialog.dismiss();

		// Closing the dialog cancels and finishes the activity
		DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Tapping OK is the only way out of the error dialog, and it always ends with
				// RESULT_CANCELED and no data.
				_resultCode = RESULT_CANCELED;
				_resultData = null;
				finish();
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("\u30a8\u30e9\u30fc\u30b3\u30fc\u30c9:" + errorCode);
		builder.setMessage(errorMsg);

		builder.setPositiveButton("OK", positiveClick);

		// Not cancelable, so the dialog cannot be dismissed without the cancelled result being
		// set.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Swallows all key events.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true without calling super also consumes Back, so the user can leave only
		// through a path that calls finish().
		return true;
	}

	/**
	 * Swallows all touch events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public void finish() {
		// Every finish() call, including those posted from worker threads, reports the stored
		// result.
		setResult(_resultCode, _resultData);
		super.finish();
	}

	/**
	 * Starts the purchase flow once the developer payload has been created.
	 */
	@Override
	public void onCreateDevPayloadResult(String devPayload) {
		// A null or empty payload, or one not starting with "OK", fails with error 3001. For
		// "OK:abc", substring(3) keeps "abc".
		if (TextUtils.isEmpty(devPayload) || (!devPayload.startsWith("OK"))) {
			showErrorDialog(3001, "Payload\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
		} else {
			// Strip the "OK" prefix and its separator
			_devPayload = devPayload.substring(3);

			Bundle response = IabManager.commonInstance().getBuyIntent(_productId, _devPayload);
			if (response == null) {
				// A null bundle means the buy intent could not be requested.
				showErrorDialog(1001, "\u8cfc\u5165\u30d5\u30ed\u30fc\u3092\u958b\u59cb\u3067\u304d\u307e\u305b\u3093");
			} else {
				int responseCode = IabManager.commonInstance().getResponseCodeFromBundle(response);
				// Response 0 launches the purchase, 7 switches to consuming the owned item, and
				// any other code gives error 1002 with the code in the message.
				switch (responseCode) {
					case 0:
						// Billing result OK
						PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");

						try {
							// The progress dialog is dismissed only once the launch succeeds; on
							// SendIntentException, showErrorDialog dismisses it instead.
							startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
							_progressDialog.dismiss();
						} catch (IntentSender.SendIntentException e) {
							showErrorDialog(1003, "\u8cfc\u5165\u30d5\u30ed\u30fc\u3092\u958b\u59cb\u3067\u304d\u307e\u305b\u3093");
						}
						break;
					case 7:
						// Item already owned: consume the existing purchase instead
						IabManager.commonInstance().deleteDevPayload(_devPayload);
						launchOwnedItemConsumeFlow(_productId);
						break;
					default:
						showErrorDialog(1002, "\u8cfc\u5165\u30d5\u30ed\u30fc\u3092\u958b\u59cb\u3067\u304d\u307e\u305b\u3093(" + responseCode + ")");
						break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Plain white background view
		setContentView(new View(this.getApplicationContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				canvas.drawColor(Color.WHITE);
			}
		});

		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("Connecting...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();

		// Assumes the starting intent carries extras; both values are used later, in
		// createDevPayload, getBuyIntent and connectToBackend.
		_productId = getIntent().getExtras().getString("productId");
		_confUrl = getIntent().getExtras().getString("confUrl");

		// Obtain a reference to the singleton
		IabManager iabManager = IabManager.commonInstance();

		// If the manager is disposed or not set up, no payload is requested and error 1004 ends
		// the activity.
		if (iabManager.isDisposed() || !iabManager.isSetupDone()) {
			showErrorDialog(1004, "\u30b5\u30fc\u30d3\u30b9\u304c\u6709\u52b9\u3067\u306f\u3042\u308a\u307e\u305b\u3093");
		} else {
			// Passing this as the listener continues the flow in onCreateDevPayloadResult.
			IabManager.commonInstance().createDevPayload(_productId, this);
		}
	}

	/**
	 * Handles the result of the purchase flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			// Results for other request codes are left to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			IabManager iabManager = IabManager.commonInstance();
			if (iabManager.isDisposed() || !iabManager.isSetupDone()) {
				showErrorDialog(1005, "\u30b5\u30fc\u30d3\u30b9\u304c\u6709\u52b9\u3067\u306f\u3042\u308a\u307e\u305b\u3093");
			} else {
				if (data == null) {
					showErrorDialog(9001, "\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
				} else {
					// The billing response code comes from the intent through IabManager; the
					// purchase data and signature come from the standard extras.
					int responseCode = iabManager.getResponseCodeFromIntent(data);
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

					// Success needs both RESULT_OK and billing response 0; otherwise the purchase
					// is not verified.
					if (resultCode == RESULT_OK && responseCode == 0) {
						// Purchase succeeded
						if ((purchaseData != null) && (dataSignature != null)) {
							try {
								buyComplete(new IabPurchase(purchaseData, dataSignature));
								// buyComplete returns as soon as its thread starts, so the
								// progress dialog is shown again while the backend replies.
								_progressDialog.show();
							} catch (JSONException e) {
								showErrorDialog(9003, "\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
							}
						} else {
							showErrorDialog(9002, "\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
						}
					} else if (resultCode == RESULT_OK) {
						// RESULT_OK with a nonzero billing code gives error 9004 with that code.
						showErrorDialog(9004, "\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f(" + responseCode + ")");
					} else if (resultCode == RESULT_CANCELED) {
						// Purchase cancelled by the user: discard the payload
						if (!TextUtils.isEmpty(_devPayload)) {
							IabManager.commonInstance().deleteDevPayload(_devPayload);
						}

						// A user cancel finishes quietly with no error dialog.
						_resultCode = RESULT_CANCELED;
						_resultData = null;
						finish();
					} else {
						showErrorDialog(9005, "\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
					}
				}
			}
		}
	}

	/**
	 * Sends the completed purchase to the backend for verification.
	 */
	private void buyComplete(final IabPurchase purchase) {
		// Used to post UI work back to the main thread
		final Handler handler = new Handler();

		// Runs the verification off the main thread; the Handler was created on the main thread,
		// so posted runnables can touch dialogs and finish().
		Runnable runnable = new Runnable() {
			public void run() {
				String purchaseData = purchase.getOriginalJson();
				String signature = purchase.getSignature();

				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						// This Boolean is true whenever a 200 body was read, even if it is
						// unrecognized; the caller only checks connectToBackend's int result.
						boolean result = false;

						try {
							int responseCode = response.getStatusLine().getStatusCode();
							if (responseCode == 200) {
								String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");

								result = true;

								boolean okFlag = responseData.startsWith("YES");
								if (okFlag) {
									// Only a "YES" reply consumes the purchase. A "NO" reply still
									// finishes with RESULT_OK and the URL.
									IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
								}

								// The non-short-circuit | evaluates both tests but gives the same
								// result as ||.
								if (okFlag | responseData.startsWith("NO")) {
									// Response format: "<status>|<url>"
									final String finalResponseData = responseData;
									handler.post(new Runnable() {
										public void run() {
											// For a body "NO|page", the split gives ["NO",
											// "page"], and "page" is returned as the loadUrl
											// extra.
											String[] responseParse = finalResponseData.split("\\|");

											_resultData = new Intent();
											_resultData.putExtra("loadUrl", responseParse[1]);
											_resultCode = RESULT_OK;

											finish();
										}
									});
								} else {
									// A 200 reply starting with neither "YES" nor "NO" gives error
									// 2001.
									handler.post(new Runnable() {
										public void run() {
											showErrorDialog(2001, "\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
										}
									});
								}
							} else {
								// Any other HTTP status gives error 2002, with the status shown in
								// the message.
								handler.post(new Runnable() {
									public void run() {
										showErrorDialog(2002, "\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f(" + responseCode + ")");
									}
								});
							}
						} catch (ClientProtocolException e) {
							// Rethrown unchanged so that connectToBackend receives the network
							// failure.
							throw e;
						} catch (IOException e) {
							throw e;
						}
						return result;
					}
				};

				// The form body is "purchase=<json>&signature=<sig>". A negative return from
				// connectToBackend gives error 2010 with that value.
				final int result = IabManager.commonInstance().connectToBackend(_confUrl, "purchase=" + purchaseData + "&signature=" + signature, responseHandler);
				if (result < 0) {
					handler.post(new Runnable() {
						public void run() {
							showErrorDialog(2010, "\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f(" + result + ")");
						}
					});
				}
			}
		};
		// A new thread is started for each verification and is not joined.
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Looks up an already owned purchase of the product and sends it to the backend.
	 */
	private void launchOwnedItemConsumeFlow(final String productId) {
		// Also shown here because this path is reached from the payload callback while the dialog
		// may still be up.
		_progressDialog.show();

		final Handler handler = new Handler();

		Runnable runnable = new Runnable() {
			public void run() {
				// Owned purchases are queried on the worker thread.
				ArrayList<IabPurchase> ownedItems = IabManager.commonInstance().getPurchases();

				for (IabPurchase purchase : ownedItems) {
					// Only the first owned purchase whose product id matches is sent to the
					// backend.
					if (productId.equals(purchase.getProductId())) {
						String purchaseData = purchase.getOriginalJson();
						String signature = purchase.getSignature();

						ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
							@Override
							public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
								boolean result = false;

								try {
									int responseCode = response.getStatusLine().getStatusCode();
									if (responseCode == 200) {
										String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");

										result = true;

										// The reply handling is the same as in buyComplete, but
										// the errors are 2003 and 2004.
										boolean okFlag = responseData.startsWith("YES");
										if (okFlag) {
											IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
										}

										if (okFlag | responseData.startsWith("NO")) {
											// Response format: "<status>|<url>"
											final String finalResponseData = responseData;
											handler.post(new Runnable() {
												public void run() {
													String[] responseParse = finalResponseData.split("\\|");

													_resultData = new Intent();
													_resultData.putExtra("loadUrl", responseParse[1]);
													_resultCode = RESULT_OK;

													finish();
												}
											});
										} else {
											handler.post(new Runnable() {
												public void run() {
													showErrorDialog(2003, "\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
												}
											});
										}
									} else {
										handler.post(new Runnable() {
											public void run() {
												showErrorDialog(2004, "\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f(" + responseCode + ")");
											}
										});
									}
								} catch (ClientProtocolException e) {
									throw e;
								} catch (IOException e) {
									throw e;
								}
								return result;
							}
						};

						// A negative result here gives error 2011.
						final int result = IabManager.commonInstance().connectToBackend(_confUrl, "purchase=" + purchaseData + "&signature=" + signature, responseHandler);
						if (result < 0) {
							handler.post(new Runnable() {
								public void run() {
									showErrorDialog(2011, "\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f(" + result + ")");
								}
							});
						}
						// Returning skips the not-found error posted below.
						return;
					}
				}

				// No owned purchase matches the product
				handler.post(new Runnable() {
					public void run() {
						// Reached only when no owned purchase matches productId, including when
						// the list is empty.
						showErrorDialog(4001, "\u8cfc\u5165\u6e08\u307f\u30a2\u30a4\u30c6\u30e0\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093");
					}
				});
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();

	}
}
