/*
 * Runs the sign-in paths of the login screen against the local REST server: SSO through a
 * simulated browser, password sign-in with revised terms, physician sign-up, rebuilt activities
 * and a refused authorization code. The SSO path starts when the username field loses focus.
 * browse fetches the authorization page over real HTTP and hands the redirect's Location to
 * callback. callback delivers it the way a browser would through StartFromUriActivity, then builds
 * LoginActivity from whatever intent that activity starts. Application-wide state such as
 * credentials, tokens and the lock flag is read from PowerShareApplication and Utils after each
 * step.
 */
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
        // Focusing the username first makes sure the next line moves focus away from it, so the
        // check runs even if typing left focus elsewhere.
        login.findViewById(R.id.field_username).requestFocus();
        login.findViewById(R.id.field_password).requestFocus();
        return login;
    }

    /** Plays the browser: opens the authorization page and hands its redirect to the app. */
    private static Activity browse(Intent view) throws Exception {
        // The intent's data is the authorization URL, and the connection to it is a real HTTP
        // request to the server.
        HttpURLConnection page = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
        // With redirects not followed, the response stays the redirect itself, and getHeaderField,
        // which sends the request, returns the callback URL it points to.
        page.setInstanceFollowRedirects(false);
        return callback(page.getHeaderField("Location"));
    }

    /** Delivers the OAuth callback URL to the app as the browser does; returns the login screen it reopens. */
    private static Activity callback(String callback) {
        Intent deliver = new Intent(Intent.ACTION_VIEW, Uri.parse(callback));
        // setup drives the activity through its lifecycle, during which it starts the next
        // activity; the following line takes that intent.
        Activity fromUri = Robolectric.buildActivity(StartFromUriActivity.class, deliver).setup().get();
        Intent restore = shadowOf(fromUri).getNextStartedActivity();
        // The restore intent is used as it is, so LoginActivity receives whatever data and extras
        // StartFromUriActivity put on it.
        return Robolectric.buildActivity(LoginActivity.class, restore).setup().get();
    }

    @Test
    public void ssoUserSignsInThroughTheBrowserAndUnlocksWithTokens() throws Exception {
        Activity login = leaveUsername("dev$sso@powershare.example");
        // peek leaves the intent in place, so getNextStartedActivity on the next line can still
        // take it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The typed name carries a dev$ prefix, while both the hint sent to the authorization page
        // and the username stored later are asserted without it.
        assertEquals("sso@powershare.example", view.getData().getQueryParameter("login_hint"));

        Activity back = browse(view);
        // The passcode setup screen can appear only after background work following the callback,
        // so the test waits for it.
        await(() -> shown(back, R.id.login_activity_container) instanceof SetPasscodeFragment);
        assertEquals("sso@powershare.example", PowerShareApplication.getInstance().getCredentials().userName);
        type(back, R.id.edit_passcode, "1234");
        type(back, R.id.edit_confirm_passcode, "1234");
        click(back, R.id.button_confirm);
        assertEquals(PowerShareActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());

        // the session locks; its access token is no longer known to the server, so unlocking
        // validates it, is refused, refreshes it and goes on to the main screen
        Utils.saveBoolValueForName("APPLICATION_LOCKED", true);
        // Together with the lock flag set just above, this planted token puts the session in the
        // state the comment describes, without a real lock or expiry.
        PowerShareApplication.getInstance().getTokens().access_token = "stale";
        Activity locked = PowerShareStart.launch().get();
        assertTrue(shown(locked, R.id.login_activity_container) instanceof PasscodeFragment);
        // Four digits are typed with no confirm click; they match the passcode set earlier in this
        // test.
        type(locked, R.id.unlock_passcode, "1234");
        await(() -> shadowOf(locked).peekNextStartedActivity() != null);
        assertEquals(PowerShareActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
        String refreshed = PowerShareApplication.getInstance().getTokens().access_token;
        // The token must differ from the one planted above and also equal the credentials' copy,
        // so both places hold the refreshed token.
        assertNotEquals("stale", refreshed);
        assertEquals(refreshed, PowerShareApplication.getInstance().getCredentials().accessToken);
    }

    @Test
    public void newUserAcceptsTheTermsAndGoesOnToSetAPasscode() throws Exception {
        Activity login = PowerShareStart.launch().get();
        type(login, R.id.field_username, "dev$newuser@powershare.example");
        type(login, R.id.field_password, "newuser123");
        click(login, R.id.button_signin);
        await(() -> shown(login, R.id.login_activity_container) instanceof TermsAndConditionsRevisedFragment);
        assertEquals("3.0", ((TextView) login.findViewById(R.id.textView_revised_terms_and_conditions_version_value)).getText().toString());

        click(login, R.id.btn_agree_terms_and_conditions);
        // The dialog that follows agreeing is answered with its negative button; the wait below
        // shows this still leads on to passcode setup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shown(login, R.id.login_activity_container) instanceof SetPasscodeFragment);
        // The first name shows that the new user's details were loaded before passcode setup.
        assertEquals("Nora", PowerShareApplication.getInstance().getUserDetails().firstName);
        // Acceptance is read from the server itself with the account's credentials, so a screen
        // change without the server recording it would fail here.
        assertEquals("true", Flows.serverGet("newuser@powershare.example", "newuser123", "/rest/terms/accepted"));
    }

    @Test
    public void physicianSignsUpAndTheServerKnowsTheAccount() throws Exception {
        Activity login = PowerShareStart.launch().get();
        click(login, R.id.create_account);
        // Row 1 is the second sign-up choice; the recreate test shows it keeps the NPI field
        // visible.
        shadowOf((ListView) login.findViewById(R.id.list_view_signup)).performItemClick(1);
        assertTrue(shown(login, R.id.login_activity_container) instanceof RegisterUserFragment);
        type(login, R.id.user_first_name_edittext, "Greg");
        type(login, R.id.user_last_name_edittext, "Field");
        type(login, R.id.user_register_email_edittext, "dev$greg.field@powershare.example");
        type(login, R.id.user_npi_edittext, "1234567890");
        type(login, R.id.user_register_password_edittext, "field2024");
        type(login, R.id.user_register_retype_password_edittext, "field2024");
        click(login, R.id.button_register_user);
        // The null check comes first because the dialog exists only once registration has
        // answered; reading a title before then would throw.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Verify Your Account".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(login, R.id.login_activity_container) instanceof LoginFragment);

        String profile = Flows.serverGet("greg.field@powershare.example", "field2024", "/rest/profile");
        // The profile body is the failure message, so a mismatch prints what the server returned;
        // the NPI is expected as a JSON number, not a string.
        assertTrue(profile, profile.contains("\"userType\":\"PHYSICIAN\"")
                && profile.contains("\"npId\":1234567890"));
    }

    @Test
    public void loginScreensAreShownAgainWhenTheActivityIsRecreated() throws Exception {
        // Each recreate replaces the controller, and later steps use the new one so they act on
        // the rebuilt activity.
        ActivityController<? extends Activity> controller = Flows.recreate(PowerShareStart.launch());
        click(controller.get(), R.id.create_account);
        controller = Flows.recreate(controller);
        shadowOf((ListView) controller.get().findViewById(R.id.list_view_signup)).performItemClick(1);
        controller = Flows.recreate(controller);
        Activity register = controller.get();
        assertTrue(shown(register, R.id.login_activity_container) instanceof RegisterUserFragment);
        // The NPI field still being visible shows that the chosen sign-up type survived
        // recreation.
        assertEquals(View.VISIBLE, register.findViewById(R.id.user_npi_linear_layout).getVisibility());
        // The two back clicks walk from registration to the sign-up list and then on to the login
        // form.
        click(register, R.id.btn_register_menu_back);
        click(register, R.id.btn_signup_menu_back);

        // register is still the current activity, since no recreate has happened since it was
        // taken.
        type(register, R.id.field_username, "dev$newuser@powershare.example");
        type(register, R.id.field_password, "newuser123");
        click(register, R.id.button_signin);
        await(() -> shown(register, R.id.login_activity_container) instanceof TermsAndConditionsRevisedFragment);
        // Recreated while the terms are shown; the version must still be filled in, and
        // disagreeing must return to the login form.
        Activity terms = Flows.recreate(controller).get();
        assertEquals("3.0", ((TextView) terms.findViewById(R.id.textView_revised_terms_and_conditions_version_value)).getText().toString());
        click(terms, R.id.btn_disagree_terms_and_conditions);
        assertTrue(shown(terms, R.id.login_activity_container) instanceof LoginFragment);
    }

    @Test
    public void userWithoutSsoIsAskedForThePassword() throws Exception {
        Activity login = leaveUsername("dev$doctor@powershare.example");
        // The toast appears only once the SSO check has answered, so the test waits for it.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please enter your password as Sso is not enabled.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.field_password).hasFocus());
        // No browser intent may be started for a user without SSO.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongAuthorizationCodeIsReportedAndForgotten() throws Exception {
        Activity login = leaveUsername("dev$sso@powershare.example");
        // getNextStartedActivity takes the browser intent inside the wait; only the fact that it
        // was started matters, because the callback below is built by hand.
        await(() -> shadowOf(login).getNextStartedActivity() != null);
        // The callback carries a code the authorization page never issued and skips that page, so
        // the server refuses the exchange.
        Activity back = callback("powersharemobile://callback?code=wrong");
        AlertDialog dialog = Flows.dialog();
        assertEquals("invalid_grant", shadowOf(dialog).getTitle());
        assertEquals("Authorization code is invalid, expired or already used", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(back, R.id.login_activity_container) instanceof LoginFragment);
        // The refused code's details must be gone from the application once the dialog is
        // dismissed.
        assertEquals(null, PowerShareApplication.getInstance().getUserAuthCodeDetails());
    }
}
