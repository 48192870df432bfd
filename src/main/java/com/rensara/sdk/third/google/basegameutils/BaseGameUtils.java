package com.rensara.sdk.third.google.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in connection helpers: resolve a failed connection, or tell the user why it
 * failed.
 */
public class BaseGameUtils {

    /**
     * Starts the resolution of the failure for a result under requestCode and returns true;
     * otherwise shows an error dialog and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {
        // Only a result that carries a resolution can start one; every other failure goes straight
        // to the error dialog below.
        if (result.hasResolution()) {
            try {
                // The outcome arrives in the activity's onActivityResult under requestCode, so
                // true tells the caller to wait for that rather than retry.
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // the resolution intent was cancelled: try to connect again
                client.connect();
                return false;
            }
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // getErrorDialog gives null for an error code it has no dialog for; the fallback message
        // covers those codes.
        Dialog dialog = availability.getErrorDialog(activity, result.getErrorCode(), requestCode);
        if (dialog != null) {
            dialog.show();
        } else {
            showAlert(activity, fallbackErrorMessage);
        }
        return false;
    }

    /**
     * Tells the user, with the given string, that the result of the request failed; a RESULT_OK
     * result is no failure and shows nothing.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
                                               int errorDescriptionStringId) {
        if (actResp == Activity.RESULT_OK) {
            return;
        }
        showAlert(activity, activity.getString(errorDescriptionStringId));
    }

    /**
     * One OK button that only dismisses the dialog; nothing runs after it closes.
     */
    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
