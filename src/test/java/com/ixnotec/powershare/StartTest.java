/*
 * Robolectric check that launching the app opens the login activity with the login fragment in its
 * container.
 */
package com.ixnotec.powershare;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Activity activity = PowerShareStart.launch().get();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.login_activity_container) instanceof LoginFragment);
    }
}
