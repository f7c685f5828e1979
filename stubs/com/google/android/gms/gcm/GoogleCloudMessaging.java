/*
 * Stand-in for Google Cloud Messaging in Google Play services, which no registry serves. It does
 * the device's part: register() hands out a new registration id for the sender while Play
 * services are available, and getMessageType() reads the received intent's message type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null
			|| senderIds[0].length() == 0) {
			throw new IOException("No senderIds");
		}
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		// The id is made locally with no network call, unlike GCM, which gets it from Google's
		// servers.
		return senderIds[0] + ":" + UUID.randomUUID().toString().replace("-", "");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
