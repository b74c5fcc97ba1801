/*
 * Covers locking and unlocking with the passcode. Stopping the main activity sets the stored lock
 * flag, starting it again leads to the login activity on the passcode screen, and the right
 * passcode returns to the main screen. The tests rely on the passcode 1234, which the third test
 * sets directly together with the lock flag instead of running a signed-in session.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.shown;
import static com.ixnotec.powershare.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    @Test
    public void locksInTheBackgroundAndUnlocksWithThePasscode() throws Exception {
        ActivityController<PowerShareActivity> main = Flows.mainScreen("dev$patient@powershare.example", "patient123");
        // Pausing then stopping takes the activity to the background, and the flag is read
        // straight afterwards.
        main.pause().stop();
        assertTrue(Utils.getBoolForName("APPLICATION_LOCKED", false));

        main.start();
        // The intent is read from the application's shadow, not the activity's, and is then used
        // to build LoginActivity by hand.
        Intent passcodeScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, passcodeScreen).setup().get();
        assertTrue(shown(login, R.id.login_activity_container) instanceof PasscodeFragment);

        // A wrong passcode only shows a toast, and the same field then takes the right one.
        type(login, R.id.unlock_passcode, "9999");
        assertEquals(login.getString(R.string.invalid_passcode), ShadowToast.getTextOfLatestToast());
        type(login, R.id.unlock_passcode, "1234");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PowerShareActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passcodeScreenUnlocksWhenTheActivityIsRecreated() throws Exception {
        ActivityController<PowerShareActivity> main = Flows.mainScreen("dev$patient@powershare.example", "patient123");
        main.pause().stop();
        // The launcher's activity is rebuilt before unlocking, and the passcode screen must still
        // be shown and still work.
        Activity login = Flows.recreate(PowerShareStart.launch()).get();
        assertTrue(shown(login, R.id.login_activity_container) instanceof PasscodeFragment);
        type(login, R.id.unlock_passcode, "1234");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PowerShareActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherOpensThePasscodeScreenOfALockedSession() throws Exception {
        // Setting the state directly leaves the launcher alone, with no main activity run, to
        // decide which screen to show.
        PowerShareApplication.getInstance().setPasscode("1234");
        Utils.saveBoolValueForName("APPLICATION_LOCKED", true);
        Activity activity = PowerShareStart.launch().get();
        assertTrue(shown(activity, R.id.login_activity_container) instanceof PasscodeFragment);
    }
}
