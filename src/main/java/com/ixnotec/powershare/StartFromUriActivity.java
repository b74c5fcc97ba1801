/*
 * Receives the OAuth redirect that returns to the app, reads the code or error query parameter,
 * and stores the outcome on the application object for the login flow. The stored result is keyed
 * by an address built from the single sign-on details already saved on the application, with the
 * server details prefixed when present. Only ACTION_VIEW intents whose URI uses the callback
 * scheme are processed. LoginActivity is then started with FLAG_ACTIVITY_CLEAR_TOP, which brings
 * an existing instance forward and closes the activities above it. A progress dialog is shown
 * while the URI is read and is dismissed on every branch.
 */
package com.ixnotec.powershare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.model.AuthorizationCode;
import com.ixnotec.powershare.model.Sso;

public class StartFromUriActivity extends Activity 
{
	private static final String TAG = "StartFromUriActivity";
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		
		setContentView(R.layout.activity_login);
	
		//retrieves the data URI from the Intent that started the app
		Intent intent = getIntent();
		
		String action = intent.getAction();
		if(action.equalsIgnoreCase(Intent.ACTION_VIEW)) 
		{
			Uri uri = intent.getData();
			//Verify that the intent being delivered with our intent filter
			if(uri != null && uri.getScheme().equals(Constants.OAUTH_CALLBACK_SCHEME)) 
			{
				//Looking to retrieve the authorization code
				Log.i(TAG,"Callback received");

				Log.i(TAG,"Retrieving Authorization Code");
				showProgressDialogWithText("Retrieving the Authorization Code");
				
				// An error parameter takes priority over a code, and if both are missing the URI
				// is only logged.
				String code = uri.getQueryParameter("code");
				String error = uri.getQueryParameter("error");
				Sso userSsoDetails = null;
				String email = null;

				if(PowerShareApplication.getInstance().getUserSsoDetails() != null)
		    	{
					userSsoDetails = PowerShareApplication.getInstance().getUserSsoDetails();
                	
                	if (userSsoDetails.serverDetails != null) 
		       		{
                		// Server details "abc/" and email "x@y" give "abc/x@y"; without server
                		// details the plain email is used.
                		email = userSsoDetails.serverDetails.concat(userSsoDetails.email);
		       		}
                	else
                		email = userSsoDetails.email;
		    	}
				
				if(error != null)
				{
					dismissProgressDialog();
					//Error string contains the reason for failure
					Log.i(TAG,"Retrieving Error details   " + error);
					// Nothing is stored unless sign-on details were saved before the redirect, but
					// the activity still returns to login. An access_denied error is replaced with
					// a readable message.
					if (userSsoDetails != null && email != null)
		    		{
						if(error.equalsIgnoreCase("access_denied"))
							error="Access has been denied";
						// This three-argument form carries the message in place of a code and sets
						// the boolean flag, whereas the success path uses the two-argument form
						// with the code first.
						AuthorizationCode ac = new AuthorizationCode(email, error, true);
						PowerShareApplication.getInstance().setAuthCode(ac);
		    		}
				}
				else if(code != null)
				{
					//string contains the Authorization Code
					Log.i(TAG,"Authorization Code retrieved");

					dismissProgressDialog();
					if (userSsoDetails != null && email != null)
		    		{
						AuthorizationCode ac = new AuthorizationCode(code, email);
						PowerShareApplication.getInstance().setAuthCode(ac);
		    		}
				}
				else
				{
					//If nothing is retrieved there is some other error
					dismissProgressDialog();
					Log.i(TAG,"No valid Response : " + uri);
				}
				Intent restoreIntent = new Intent(this, LoginActivity.class);
				restoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(restoreIntent);

			}
		}

	}


	public void showProgressDialogWithText(String text) 
	{
		// Dismissing first means only one dialog is referenced at a time.
		dismissProgressDialog();
		mProgressDialog = ProgressDialog.show(this, null, text);
	}

	public void dismissProgressDialog() 
	{
		if(mProgressDialog != null) 
		{
			mProgressDialog.dismiss();
			// Clearing the field turns a second dismiss call into a no-op.
			mProgressDialog = null;
		}
	}
	@Override
	protected void onNewIntent(Intent intent) 
	{
		 super.onNewIntent(intent);
	}
}
