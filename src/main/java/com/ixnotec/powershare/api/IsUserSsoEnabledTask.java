/*
 * Asks the server whether single sign-on is enabled for an email address and delivers a
 * UserSsoEnabledResponse to the login screen, with a progress dialog shown meanwhile. onPreExecute
 * shows the dialog on the UI thread, doInBackground GETs the URL given to the constructor plus the
 * SSO suffix with an email parameter and parses the JSON reply, and onPostExecute dismisses the
 * dialog and calls the listener only while the screen is still usable.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.LoginFragment;
import com.ixnotec.powershare.model.UserSsoEnabledResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IsUserSsoEnabledTask extends AsyncTask<String, String, UserSsoEnabledResponse> {

	LoginFragment listener;
	ProgressDialog isUserSsoEnabledProcessDialog;
	private String username;
	String url;
	private final String TAG = "IsUserSsoEnabledTask_AsycTask";
	
	public IsUserSsoEnabledTask(LoginFragment listener, String username, String url) {
		this.listener = listener;
		this.username = username;
		this.url = url;
	}

	@Override
    protected void onPreExecute() {
                    
		// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
		// request.
		isUserSsoEnabledProcessDialog = ProgressDialog.show(listener.getActivity(), null, "Checking the SSO Functionality");
    }
	
	
	protected UserSsoEnabledResponse doInBackground(String... args) {

		UserSsoEnabledResponse result = new UserSsoEnabledResponse();

		try {

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type",
					"application/json"));
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();

			// A non-empty args array supplies the email from args[0], and a null args[0] sends no
			// email at all; the constructor's username is used when args is null or empty.
			if (args != null && args.length > 0) {
				if (args[0] != null)
					params.add(new BasicNameValuePair("email", args[0]));
			} else {
				params.add(new BasicNameValuePair("email", username));
			}

			String resultJSon = null;
			
				// No Authorization header is added, and the base is the constructor's url, not the
				// stored credentials.
				resultJSon = NetworkUtils.get(
						url.concat(Constants.URL_IS_USER_SSO_ENABLED), headers, params);
				
			
			Gson gson = new GsonBuilder().create();
			result = gson.fromJson(resultJSon, UserSsoEnabledResponse.class);
			// Gson returns null for a null or empty reply, and that null is then passed on without
			// a status.
			if (result != null) {
				result.returncode = 1;
				result.action = Constants.ACTION_IS_USER_SSO_ENABLED;
				result.message = "Is User Sso Enabled Task Successful";
			}
				
		} catch (Exception e) {
			Log.wtf(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();
			return result;
		}
		return result;
	}

	protected void onPostExecute(UserSsoEnabledResponse result) {
	
		// Skips both dismissal and callback when the listener is null or its activity is
		// finishing; a null activity still gets the callback.
		if(listener != null && (listener.getActivity() == null || !listener.getActivity().isFinishing())) {
			if(isUserSsoEnabledProcessDialog != null) 
			{
				isUserSsoEnabledProcessDialog.dismiss();
				// Clearing the reference means a later call cannot dismiss the same dialog twice.
				isUserSsoEnabledProcessDialog = null;
			}
			listener.onCompleted(result);
		}
	}

}
