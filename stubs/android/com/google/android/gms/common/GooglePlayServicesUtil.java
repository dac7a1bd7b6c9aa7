// Stand-in for Google Play services' GooglePlayServicesUtil: the services count as available
// unless a test has set an error code; the error dialog is a plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	private static int availability = ConnectionResult.SUCCESS;

	/** For tests: the code isGooglePlayServicesAvailable answers from now on. */
	public static void setAvailability(int resultCode) {
		availability = resultCode;
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
