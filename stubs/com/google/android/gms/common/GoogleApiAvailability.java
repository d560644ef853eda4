// Stand-in for Play services' GoogleApiAvailability: a plain dialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // requestCode goes unused and OK only dismisses, unlike Play services, whose button
        // launches the resolution.
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
