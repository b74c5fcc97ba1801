/*
 * Watches the activities of the whole process: when the last one stops the app has gone to the
 * background, and a signed-in session with a passcode is locked (APPLICATION_LOCKED); when one
 * starts again the app has come to the foreground, and a locked session opens the passcode screen.
 */
package com.ixnotec.powershare;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private int started;

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            PowerShareApplication application = PowerShareApplication.getInstance();
            application.onApplicationCameToForeground();
            if (Utils.getBoolForName("APPLICATION_LOCKED", false) && !(activity instanceof LoginActivity)) {
                application.showPasscodeFragment();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0) {
            PowerShareApplication application = PowerShareApplication.getInstance();
            application.onApplicationWentToBackground();
            if (application.isLoggedIn() && application.getPasscode() != null) {
                application.setLoggedIn(false);
                Utils.saveBoolValueForName("APPLICATION_LOCKED", true);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
