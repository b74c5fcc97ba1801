/*
 * Shared helpers: named flags and texts kept in the application's default SharedPreferences,
 * alert and confirmation dialogs whose buttons call the caller's listener, and the soft keyboard.
 */
package com.ixnotec.powershare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Utils {

    /**
     * Every helper reads and writes the application's default preferences, so flags such as
     * APPLICATION_LOCKED are shared by all activities and by LifecycleHandler.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(PowerShareApplication.getInstance());
    }

    public static boolean getBoolForName(String name, boolean defaultValue) {
        return preferences().getBoolean(name, defaultValue);
    }

    public static void saveBoolValueForName(String name, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getBoolForName straight afterwards already sees the new value.
        preferences().edit().putBoolean(name, value).apply();
    }

    public static void saveStringValueForName(String name, String value) {
        preferences().edit().putString(name, value).apply();
    }

    /**
     * The error, alert and customized-alert helpers all build the same single-button dialog with
     * no listener, so OK just closes it; only the title differs.
     */
    public static void showErrorDialog(Context context, String message) {
        showCustomizedAlertViewWithListener(context, "Error", message, null);
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlertView(Context context, String title, String message) {
        showCustomizedAlertViewWithListener(context, title, message, null);
    }

    public static void showCustomizedAlertView(Context context, String title, String message) {
        showCustomizedAlertViewWithListener(context, title, message, null);
    }

    public static void showCustomizedAlertViewWithListener(Context context, String title, String message,
                                                           DialogInterface.OnClickListener listener) {
        // Because the dialog can't be cancelled, back and outside touches don't close it, and the
        // only way out is OK, where the caller's listener runs.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setCancelable(false).show();
    }

    /**
     * The confirming button is the negative one and carries confirmText; the listeners act on
     * BUTTON_NEGATIVE.
     */
    public static void showConfirmView(Context context, String message, String confirmText,
                                       DialogInterface.OnClickListener listener) {
        showCustomizedConfirmView(context, null, message, confirmText, listener);
    }

    public static void showCustomizedConfirmView(Context context, String title, String message, String confirmText,
                                                 DialogInterface.OnClickListener listener) {
        // This dialog stays cancelable, so back or an outside touch closes it without calling the
        // listener, just like the cancel button.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(confirmText, listener)
                .setPositiveButton(android.R.string.cancel, null).show();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token is used, so the view must be attached to a window for the
        // keyboard to be hidden.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // Focus is requested first because showSoftInput works on the focused view. SHOW_IMPLICIT
        // lets the system decline to show the keyboard.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
