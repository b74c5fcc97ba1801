/*
 * Fetches the signed-in user's contact list on a background thread and passes a ContactsResponse
 * to an IAsyncTaskListener. The request goes to URLConstants.URL_MY_CONTACTS when that is
 * non-empty, otherwise to the stored server URL plus the contacts suffix, with Basic or token
 * authorization chosen by the USER_SSO_ENABLED flag. An optional first argument narrows the list
 * by type, and the JSON reply is parsed with Gson before returncode, action and message are set.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.ContactsResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Contacts extends AsyncTask<String, String, ContactsResponse> {

	IAsyncTaskListener listener;
	private String password;
	private String accessToken;

	public Contacts(IAsyncTaskListener listener) {
		this.listener = listener;
	}

	protected ContactsResponse doInBackground(String... args) {

		ContactsResponse result = new ContactsResponse();
		
		String username = PowerShareApplication.getInstance()
				.getCredentials().userName;
		String url = PowerShareApplication.getInstance()
				.getCredentials().url;
		
		// get the password or access token here.
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		else
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		try {

            List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// for basic authentication
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				if(password != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils
									.generateAuthHeader(username, password)));
			} // for oauth
			else {
				if(accessToken != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils
									.generateAuthHeaderUsingAccessToken(accessToken)));
			}
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Example: execute("PHYSICIAN") sends type=PHYSICIAN, while "All" in any case or a
			// null first argument sets params to null so no type filter is sent.
			if (args != null && args[0] != null) {
				if (!args[0].equalsIgnoreCase("All")) {
					params.add(new BasicNameValuePair("type", args[0]));
				} else {
					params = null;
				}
			} else {
				params = null;
			}

			String resultJSon = null;
			// A non-empty override in URLConstants takes precedence over the URL kept in the
			// credentials.
			if (!URLConstants.URL_MY_CONTACTS.equalsIgnoreCase("")) {
				resultJSon = NetworkUtils.get(
						URLConstants.URL_MY_CONTACTS, headers, params);
			} else {
				if (url != null)
					resultJSon = NetworkUtils.get(
							url.concat(Constants.URL_MY_CONTACTS), headers, params);
				else {
					// With no override and no stored server URL there is nowhere to send the
					// request, so the task returns early without touching the network.
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
			}
			if (resultJSon != null && resultJSon.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// Gson builds a new object that replaces result, so the status fields are assigned
				// after parsing, not before.
				result = gson.fromJson(resultJSon, ContactsResponse.class);
				result.returncode = 1;
				// Lets a listener that handles several task types recognize this result as code
				// 204.
				result.action = Constants.ACTION_MY_CONTACTS;
				result.message = "Successful";
			} else {
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}

		} catch (Exception e) {
			// Network and parsing failures both end here as returncode -1 carrying the exception
			// message.
			final String TAG = "Contacts AsycTask";
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();
		}

		return result;
	}

	protected void onPostExecute(ContactsResponse result) {
		listener.onCompleted(result);
	}

}
