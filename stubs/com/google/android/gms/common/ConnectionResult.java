/*
 * Stand-in for Google Play services (push client), which no registry serves: only the result
 * codes that GooglePlayServicesUtil returns here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_DISABLED = 3;
}
