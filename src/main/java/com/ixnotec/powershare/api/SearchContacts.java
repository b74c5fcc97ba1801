/*
 * Searches the signed-in user's own contacts off the UI thread and passes a ContactsResponse back
 * to the ContactsFragment that started the search. doInBackground authenticates with either Basic
 * credentials or an access token, depending on the SSO flag. It sends GET url +
 * "/rest/contacts/mycontacts" with optional name and type filters and parses the JSON reply with
 * Gson, and onPostExecute delivers the result.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.ContactsFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.ContactsResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchContacts extends AsyncTask<String, String, ContactsResponse> {
	private final String TAG = "SearchContacts AsycTask";
	/**
	 * The constructor casts its listener, so only a ContactsFragment may be passed.
	 */
	ContactsFragment listener;
	private String accessToken;
	private String password;
	public SearchContacts(IAsyncTaskListener listener) {
		this.listener = (ContactsFragment) listener;
	}

	@Override
	protected ContactsResponse doInBackground(String... args) {
		ContactsResponse result = new ContactsResponse();
		
		String username = PowerShareApplication.getInstance().getCredentials().userName;
		String url = PowerShareApplication.getInstance().getCredentials().url;
		// Only the secret for the active sign-in mode is read; the other field stays null.
		if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
			password = PowerShareApplication.getInstance().getCredentials().passWord;
        } else {
        	accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
        }
		try {
			 List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
			 if(!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
					if (password != null) {
						headerParams.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,NetworkUtils.generateAuthHeader(username, password)));
					}
			 } else {
					if (accessToken != null) {
						headerParams.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
					}
				}
			  List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
  			  // args[0] is the name filter and args[1] the contact type; both indexes are read, so
  			  // callers pass two elements even when one of them is null.
  			  if(args != null && args[0]!=null)
  				  queryParams.add(new BasicNameValuePair("name", args[0]));
			  // "All" in any case means no type filter, so execute("smith", "All") sends only
			  // name=smith.
			  if(args != null && args[1]!=null && !args[1].equalsIgnoreCase("All"))
  				  queryParams.add(new BasicNameValuePair("type", args[1]));
			  
			  String response = NetworkUtils.get(url.concat(Constants.URL_SEARCH_CONTACTS),
						headerParams, queryParams);
			
			if(response != null && response.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// Gson replaces the pre-built result, so the status fields below are set on the
				// parsed object; 205 tags this as a contact-search result for the fragment.
				result = gson.fromJson(response,ContactsResponse.class);
				Log.w(TAG, "The response of Search Contacts is : " + response);
				result.returncode  = 1;
				result.action = Constants.ACTION_SEARCH_CONTACTS;
				result.message = "Successful";
					
			} else {
				// A null or blank reply is reported as a failure with a retry message.
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(ContactsResponse result) {
		listener.onCompleted(result);
	}
}
