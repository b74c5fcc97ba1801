/*
 * Test helper: lets the app's background tasks and main looper run until a condition holds, and
 * walks a user through the login screen to the main screen against the stand-in server.
 */
package com.ixnotec.powershare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
