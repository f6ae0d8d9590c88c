// Stand-in for Play services' GooglePlayServicesUtil, which no registry serves. The services are
// always reported present; the error dialog is a plain alert.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context aContext) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int aErrorCode, Activity aActivity, int aRequestCode) {
		return new AlertDialog.Builder(aActivity)
				.setMessage("The sign-in service is not available (error " + aErrorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
