package com.m2.wifirecorder.Tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The progress dialog shared by the screens, and the app's settings kept as strings in its
 * SharedPreferences.
 */
public class Utility {
    private static final String PREFS = "WifiRecorder";
    private static ProgressDialog progressDialog;

    public static void showProgress(Context context, String message) {
        progressDialog = ProgressDialog.show(context, null, message, true, false);
    }

    /**
     * Called from worker threads too: Dialog.dismiss hands itself to the dialog's own thread.
     */
    public static void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static void saveAppData(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Saves the value only where nothing is saved under the key yet, so a saved value stays.
     */
    public static void saveDefaultAppData(Context context, String key, String value) {
        if (loadAppData(context, key).isEmpty()) {
            saveAppData(context, key, value);
        }
    }

    /**
     * Gives "" for a key never saved.
     */
    public static String loadAppData(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
