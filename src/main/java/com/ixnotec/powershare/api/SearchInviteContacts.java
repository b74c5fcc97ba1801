/*
 * Looks up contacts the user could invite, running the query on a background thread for the
 * AddContactFragment. doInBackground sets authorization from either the stored password or the
 * access token. It turns six positional arguments into optional query filters on GET url +
 * "/rest/contacts" and parses the JSON into a ContactsResponse tagged with action 206. A timeout
 * error is rewritten into a message asking the user to narrow the search, and onPostExecute hands
 * the result back to the fragment.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.AddContactFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.R;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.ContactsResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchInviteContacts extends AsyncTask<String, String, ContactsResponse> {
	private final String TAG = "SearchInviteContacts AsycTask";
	/**
	 * Must be an AddContactFragment: the constructor casts to it. The timeout strings compared in
	 * the catch block come from the application's resources, which stay readable after the
	 * fragment is detached.
	 */
	AddContactFragment listener;
	private String accessToken;
	private String password;
	
	public SearchInviteContacts(IAsyncTaskListener listener) {
		this.listener = (AddContactFragment) listener;
	}
	
	@Override
	protected ContactsResponse doInBackground(String... args) {
		ContactsResponse result = new ContactsResponse();
		
		String username = PowerShareApplication.getInstance().getCredentials().userName;
		String url = PowerShareApplication.getInstance().getCredentials().url;
		// Loads only the secret matching the sign-in mode; the same flag later decides which
		// header is built.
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
  			  // The argument order is type, name, email, city, state, zip, and a null entry drops
  			  // that filter. For example, ("doctor", null, null, "Boston", null, null) sends only
  			  // type and city; all six indexes are read, so callers pass six elements.
  			  if(args != null && args[0]!=null)
  				  queryParams.add(new BasicNameValuePair("type", args[0]));
			  if(args != null && args[1]!=null)
  				  queryParams.add(new BasicNameValuePair("name", args[1]));
			  if(args != null && args[2]!=null)
  				  queryParams.add(new BasicNameValuePair("email", args[2]));
			  if(args != null && args[3]!=null)
  				  queryParams.add(new BasicNameValuePair("city", args[3]));
			  if(args != null && args[4]!=null)
  				  queryParams.add(new BasicNameValuePair("state", args[4]));
			  if(args != null && args[5]!=null)
  				  queryParams.add(new BasicNameValuePair("zip", args[5]));
			  String response = NetworkUtils.get(url.concat(Constants.URL_SEARCH_INVITE_CONTACTS),
						headerParams, queryParams);
			
			if(response != null && response.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// The parsed object replaces the empty result, and the status fields are then set
				// on it.
				result = gson.fromJson(response,ContactsResponse.class);
				Log.w(TAG, "The response of Search Invited Contacts is : " + response);
				result.returncode  = 1;
				result.action= Constants.ACTION_SEARCH_INVITE_CONTACTS;
				result.message = "Successful";
					
			} else {
				// A null or blank reply becomes a failure with a retry prompt.
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			// Only an exception whose message equals the search_timed_out_error string, ignoring
			// case, gets the refined_search_message text. Any other exception, including one with
			// a null message, keeps its own message.
			result.returncode = -1;
			// A timed-out search is reported with a hint to refine the search
			if(e.getMessage() == null || !e.getMessage().equalsIgnoreCase(PowerShareApplication.getInstance().getString(R.string.search_timed_out_error)))
				result.message = e.getMessage();
			else
				result.message = PowerShareApplication.getInstance().getString(R.string.refined_search_message);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(ContactsResponse result) {
		listener.onCompleted(result);
	}

}
