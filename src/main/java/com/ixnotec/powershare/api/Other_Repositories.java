/*
 * Fetches the user's repository list. doInBackground reads the shared credentials from the
 * application singleton and picks basic or bearer authorization by the USER_SSO_ENABLED flag. It
 * then GETs either a fixed repositories URL or the stored base URL plus
 * /rest/uploads/myrepositories and parses the JSON into a RepositoryResponse. onPostExecute passes
 * that response to the RepositoryFragment, and no progress dialog is shown.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.RepositoryFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.RepositoryResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Other_Repositories extends AsyncTask<String, String, RepositoryResponse> {
	private final String TAG = "Other_Repositories_AsycTask";
	RepositoryFragment listener;
	/**
	 * Only one of password and accessToken is filled on a run, chosen by the same flag that later
	 * picks the Authorization header.
	 */
	private String password;
	private String accessToken;
	
	public Other_Repositories(RepositoryFragment listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected RepositoryResponse doInBackground(String... params) {
			RepositoryResponse result = new RepositoryResponse();
			String username = PowerShareApplication.getInstance().getCredentials().userName;
			String url = PowerShareApplication.getInstance().getCredentials().url;
			
			// The flag defaults to false, so when it is not set the username and password path is
			// used.
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				password = PowerShareApplication.getInstance().getCredentials().passWord;
			}
			else {
				accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
			}
		try {
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type", "application/json"));

			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				// With no stored password or token, the request is sent with only the Content-Type
				// header.
				if (password != null) {
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(username, password)));
				}
			}
			else {
				if (accessToken != null) {
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
				}
			}
			
			String jsonResp = null;
			// A non-empty URL_OTHER_REPOSITORIES takes priority over the stored base URL.
			// Otherwise the fixed path is appended directly to the base URL.
			if (!URLConstants.URL_OTHER_REPOSITORIES.equalsIgnoreCase("")) {
				jsonResp = NetworkUtils.get(URLConstants.URL_OTHER_REPOSITORIES, headers, null);
			} else {
				if (url != null) {
					jsonResp = NetworkUtils.get(url.concat(Constants.URL_OTHER_REPOSITORIES), headers, null);
				} else {
					// Returns early without any request when no URL is available from either
					// source.
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
			}
			if (jsonResp != null && jsonResp.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// Parsing replaces the default result, and returncode 1, action 305 and the
				// message are then set on the parsed object.
				result = gson.fromJson(jsonResp, RepositoryResponse.class);
				result.returncode = 1;
				result.action = Constants.ACTION_GET_OTHER_REPOSITORIES;
				result.message = "Successful";
			} else {
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			result.returncode = -1;
			// getMessage may return null, in which case the listener receives a null message.
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(RepositoryResponse result) {
		// Runs on the UI thread, and the result always goes to the listener, whether it is a
		// success or a failure.
		listener.onCompleted(result);
	}
}
