/*
 * Robolectric tests of signing in against the in-process RestServer. A dev$ address signs the
 * seeded doctor in, stores the address without the prefix and moves on to setting a passcode; the
 * demo button reaches the same screen. dialogAfterSignIn types the given username and password,
 * presses sign in and returns the dialog's title and message joined by a colon, which the failure
 * cases match against.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.shown;
import static com.ixnotec.powershare.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    private static String dialogAfterSignIn(String username, String password) throws Exception {
        Activity login = PowerShareStart.launch().get();
        type(login, R.id.field_username, username);
        type(login, R.id.field_password, password);
        click(login, R.id.button_signin);
        AlertDialog dialog = Flows.dialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void signsInWithEmailAndPassword() throws Exception {
        Activity login = Flows.signIn("dev$doctor@powershare.example", "doctor123").get();
        assertEquals("doctor@powershare.example", PowerShareApplication.getInstance().getCredentials().userName);
        // The seeded doctor's user type is PHYSICIAN.
        assertTrue(Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false));
        assertTrue(shown(login, R.id.login_activity_container) instanceof SetPasscodeFragment);
    }

    @Test
    public void emptyEmailIsAskedFor() throws Exception {
        // The expected text is read from the app's resources, so the check follows whatever that
        // string holds.
        assertTrue(dialogAfterSignIn("", "doctor123").endsWith(
                RuntimeEnvironment.getApplication().getString(R.string.please_fill_email_field)));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String dialog = dialogAfterSignIn("dev$doctor@powershare.example", "wrong");
        // The dialog text is also the assertion message, so a failing run shows what was actually
        // displayed.
        assertTrue(dialog, dialog.contains("Incorrect username or password"));
    }

    @Test
    public void expiredPasswordIsReported() throws Exception {
        String dialog = dialogAfterSignIn("dev$expired@powershare.example", "expired123");
        // The expired user's password is right; the server checks expiry only after the password
        // matches and answers 401 with Password Expired.
        assertTrue(dialog, dialog.startsWith("Password Expired"));
    }

    @Test
    public void unreachableServerEndsInADialog() throws Exception {
        // Without a dev$ prefix the app signs in at the production server, which can't be reached here.
        assertTrue(dialogAfterSignIn("doctor@powershare.example", "doctor123").length() > 0);
    }

    @Test
    public void demoSignsIn() throws Exception {
        Activity login = PowerShareStart.launch().get();
        click(login, R.id.demo_images);
        await(() -> shown(login, R.id.login_activity_container) instanceof SetPasscodeFragment);
    }
}
