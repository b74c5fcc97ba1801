/*
 * Sends an HTTP DELETE to a given invitation URL on a background thread and reports the outcome to
 * a contact-details screen. doInBackground reads the stored credentials and picks username and
 * password or an access token according to the USER_SSO_ENABLED flag, then turns the reply text
 * into a BasicResponse, which onPostExecute hands to the listener on the UI thread.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.ContactDetailsFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CancelInvitation extends AsyncTask<String, String, BasicResponse> {

	ContactDetailsFragment listener;
	String invitationUrl;
	private String password;
	private String accessToken;

	public CancelInvitation(IAsyncTaskListener listener, String invitationUrl) {
		// The listener is cast to ContactDetailsFragment here, so passing any other
		// IAsyncTaskListener implementation throws ClassCastException at construction.
		this.listener = (ContactDetailsFragment) listener;
		this.invitationUrl = invitationUrl;
	}

	protected BasicResponse doInBackground(String... args) {

		BasicResponse result = new BasicResponse();

		String username = PowerShareApplication.getInstance()
				.getCredentials().userName;
		// Only one of password or accessToken is loaded per run; the other keeps its earlier
		// value, null for a fresh task.
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		else
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		try {
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// for basic authentication
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				// A null credential means no Authorization header is added, and the request goes
				// out without one.
				if (password != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils
									.generateAuthHeader(username, password)));
			} // for oauth
			else {
				if (accessToken != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils
									.generateAuthHeaderUsingAccessToken(accessToken)));
			}
			String resultJSon = NetworkUtils.delete(invitationUrl, headers);
			// Success is recognized only when the body equals this literal text, ignoring case;
			// any other body leaves the result as constructed.
			if (resultJSon.equalsIgnoreCase("RECORD IS DELETED")) {
				result.returncode = 1;
				result.message = "Successful";

			}

		} catch (Exception e) {
			// Any exception ends here with returncode -1 and the exception's own message.
			final String TAG = "CancelInvitation AsycTask";
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();

		}
		return result;
	}

	protected void onPostExecute(BasicResponse result) {
		listener.onCompleted(result);
	}

}
