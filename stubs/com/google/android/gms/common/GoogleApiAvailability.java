/*
 * Stand-in for the Play Services availability check (Play Services is not rebuilt here). It
 * answers SUCCESS unless a test sets another status; any other status is user-resolvable and its
 * error dialog is a plain alert.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	private int status = ConnectionResult.SUCCESS;

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/** For tests: the status the check answers from now on. */
	public void setStatus(int status) {
		this.status = status;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return status;
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is not available (status " + errorCode + ").")
				.setOnCancelListener(cancelListener)
				.create();
	}
}
