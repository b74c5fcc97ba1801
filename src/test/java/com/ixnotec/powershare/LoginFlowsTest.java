package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.shown;
import static com.ixnotec.powershare.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** Types a username and leaves the field, which runs the SSO check. */
    private static Activity leaveUsername(String username) throws Exception {
        Activity login = PowerShareStart.launch().get();
        type(login, R.id.field_username, username);
        login.findViewById(R.id.field_username).requestFocus();
        login.findViewById(R.id.field_password).requestFocus();
        return login;
    }

    /** Plays the browser: opens the authorization page and hands its redirect to the app. */
    private static Activity browse(Intent view) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        Intent deliver = new Intent(Intent.ACTION_VIEW, Uri.parse(callback));
        Activity fromUri = Robolectric.buildActivity(StartFromUriActivity.class, deliver).setup().get();
        Intent restore = shadowOf(fromUri).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, restore).setup().get();
    }

    @Test
    public void ssoUserSignsInThroughTheBrowserAndUnlocksWithTokens() throws Exception {
        Activity login = leaveUsername("dev$sso@powershare.example");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("sso@powershare.example", view.getData().getQueryParameter("login_hint"));

        Activity back = browse(view);
        await(() -> shown(back, R.id.login_activity_container) instanceof SetPasscodeFragment);
        assertEquals("sso@powershare.example", PowerShareApplication.getInstance().getCredentials().userName);
        type(back, R.id.edit_passcode, "1234");
        type(back, R.id.edit_confirm_passcode, "1234");
        click(back, R.id.button_confirm);

        // the session locks; its access token is no longer known to the server, so unlocking
        // validates it, is refused, refreshes it and goes on to the main screen
        Utils.saveBoolValueForName("APPLICATION_LOCKED", true);
        PowerShareApplication.getInstance().getTokens().access_token = "stale";
        Activity locked = PowerShareStart.launch().get();
        assertTrue(shown(locked, R.id.login_activity_container) instanceof PasscodeFragment);
        type(locked, R.id.unlock_passcode, "1234");
        await(() -> shadowOf(locked).peekNextStartedActivity() != null);
        assertEquals(PowerShareActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
        String refreshed = PowerShareApplication.getInstance().getTokens().access_token;
        assertNotEquals("stale", refreshed);
        assertEquals(refreshed, PowerShareApplication.getInstance().getCredentials().accessToken);
    }
}
