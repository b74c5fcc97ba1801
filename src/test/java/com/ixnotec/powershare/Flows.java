/*
 * Test helper: lets the app's background tasks and main looper run until a condition holds, and
 * walks a user through the login screen to the main screen against the stand-in server.
 */
package com.ixnotec.powershare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Flows {

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Fragment shown(Activity activity, int containerId) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(containerId);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in server answers the given user for a path under /services. */
    public static String serverGet(String user, String password, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/services" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits for the list to show rows and scrolls to the first row whose text contains the given text. */
    public static View row(ListView list, String text) {
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int position = 0; position < list.getCount(); position++) {
            if (Screens.text(list.getAdapter().getView(position, null, list)).contains(text)) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                assertTrue(Screens.text(row).contains(text));
                return row;
            }
        }
        throw new AssertionError(text + " not in " + Screens.text(list));
    }

    /** Clicks the first row whose text contains the given text. */
    public static void clickRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Opens the side menu entry whose title is titleId (R.string.contacts, about, settings ...). */
    public static void menu(PowerShareActivity main, int titleId) {
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == titleId) {
                shadowOf(menu).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + titleId);
    }

    /** The texts of each row of a list, as Screens.text gives them, with '|' between a row's lines. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(Screens.text(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|'));
        }
        return rows;
    }

    /** Waits for an alert dialog (not a progress dialog) to show and returns it. */
    public static AlertDialog dialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Re-creates the activity as the system does after a configuration change or a process
     * restore: the saved state goes through a Parcel into a new instance, which is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller) {
        T activity = controller.get();
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(activity.getClassLoader());
        parcel.recycle();
        ActivityController<T> recreated = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(restored);
        shadowOf(Looper.getMainLooper()).idle();
        return recreated;
    }

    /** Signs in from the login screen and waits for the set-passcode screen. */
    public static ActivityController<? extends Activity> signIn(String username, String password) throws Exception {
        ActivityController<? extends Activity> controller = PowerShareStart.launch();
        Activity login = controller.get();
        type(login, R.id.field_username, username);
        type(login, R.id.field_password, password);
        click(login, R.id.button_signin);
        await(() -> shown(login, R.id.login_activity_container) instanceof SetPasscodeFragment);
        return controller;
    }

    /** Signs in, sets the passcode 1234 and opens the main screen that it starts. */
    public static ActivityController<PowerShareActivity> mainScreen(String username, String password) throws Exception {
        ActivityController<? extends Activity> controller = signIn(username, password);
        Activity login = controller.get();
        type(login, R.id.edit_passcode, "1234");
        type(login, R.id.edit_confirm_passcode, "1234");
        click(login, R.id.button_confirm);
        Intent started = shadowOf(login).getNextStartedActivity();
        controller.pause();
        ActivityController<PowerShareActivity> main = Robolectric.buildActivity(PowerShareActivity.class, started).setup();
        controller.stop().destroy();
        return main;
    }
}
