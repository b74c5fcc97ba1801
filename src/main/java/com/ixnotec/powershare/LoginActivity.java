/*
 * The launcher's activity: it holds the login screens in login_activity_container and shows
 * LoginFragment, or PasscodeFragment when a stored session has been locked. launchBrowser opens the
 * OAuth authorization page, which hands back to StartFromUriActivity through the callback URL.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.model.Sso;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_login);
        // A re-created activity keeps the fragments that the framework restored.
        if (savedInstanceState != null) {
            return;
        }

        PowerShareApplication application = PowerShareApplication.getInstance();
        Fragment fragment;
        if (Utils.getBoolForName("APPLICATION_LOCKED", false) && application.getPasscode() != null) {
            fragment = new PasscodeFragment(this);
        } else {
            fragment = new LoginFragment(this);
        }
        getFragmentManager().beginTransaction().replace(R.id.login_activity_container, fragment).commit();
    }

    /**
     * Opens the SSO server's authorization endpoint in the browser; the server redirects to
     * powersharemobile://callback with the code or an error.
     */
    public void launchBrowser(Sso sso, String authorizationEndPoint) {
        Uri uri = Uri.parse(authorizationEndPoint).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", Constants.OAUTH_CLIENT_ID)
                .appendQueryParameter("redirect_uri", Constants.OAUTH_CALLBACK_URL)
                .appendQueryParameter("login_hint", sso.email)
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
