/*
 * Stand-in for Google Play services (push client), which no registry serves. It does the
 * device's part: Play services count as available only when the package com.google.android.gms
 * is installed and enabled on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info =
				context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * Only codes 1 and 3 count here; Play services also treats update-required as recoverable.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
			|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		String message = errorCode == ConnectionResult.SERVICE_MISSING
			? "Google Play services is not installed on this device."
			: "Google Play services is disabled on this device.";
		return new AlertDialog.Builder(activity)
			.setTitle("Google Play services")
			.setMessage(message)
			.setPositiveButton("OK", null)
			.create();
	}
}
