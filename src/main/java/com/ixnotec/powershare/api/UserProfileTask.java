/*
 * Fetches a user profile with a background GET, shows a progress dialog while it runs, and
 * delivers a UserProfileResponse to whichever fragment created the task. Each constructor sets
 * exactly one of listener and revisedListener. onPreExecute and onPostExecute both branch on
 * revisedListener being null to pick that fragment. The request URL is used as given, with no
 * URLConstants override.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.LoginFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.TermsAndConditionsRevisedFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.UserProfileResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserProfileTask extends  AsyncTask<String, String, UserProfileResponse>{

	LoginFragment listener;
	String url;
	private String password ;
	private String accessToken;
	ProgressDialog userProfileProcessDialog;
	private final String TAG = "UserProfileTask_AsycTask";
	TermsAndConditionsRevisedFragment revisedListener;
	PowerShareApplication mApplication;

	public UserProfileTask(LoginFragment loginFragment, String url){

		this.listener = loginFragment;
		this.revisedListener = null;
		this.url = url;
		mApplication = PowerShareApplication.getInstance();
	}

	public UserProfileTask(TermsAndConditionsRevisedFragment termsFragment, String url){

		this.revisedListener =  termsFragment;
		this.listener = null;
		this.url = url;
		mApplication = PowerShareApplication.getInstance();

	}

	@Override
	protected void onPreExecute() {
		//Show the progressDialog
		if(revisedListener == null) {
			// The dialog needs the fragment's activity, so the fragment must be attached when
			// execute is called.
			userProfileProcessDialog = ProgressDialog.show(listener.getActivity(),
					null, "Retrieving the User Profile");
		} else {
			userProfileProcessDialog = ProgressDialog.show(revisedListener.getActivity(),
					null, "Retrieving the User Profile");
		}
	}

	@Override
	protected UserProfileResponse doInBackground(String... params) {
		UserProfileResponse result = new UserProfileResponse();

		String userName = mApplication.getCredentials().userName;

		if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		} else {
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		}

		try {

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type", "application/json"));
			headers.add(new BasicNameValuePair("Accept", "application/json"));

			if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
				if (password != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(userName, password)));
			}else{
				if (accessToken != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			// A passed first argument names the profile to fetch; a null first argument adds no
			// username parameter, and a null or empty params array falls back to the logged-in user.
			if(params != null && params.length > 0){
				if(params[0] != null){
					parameters.add(new BasicNameValuePair("username", params[0]));
				}
			} else {
				parameters.add(new BasicNameValuePair("username", userName));
			}
			
			String response = NetworkUtils.get(this.url, headers,parameters);
			
			Gson gson = new GsonBuilder().create();
			// Gson replaces the default result object; if it yields null, no status fields are set
			// and null reaches the listener.
			result = gson.fromJson(response, UserProfileResponse.class);

			if(result != null){
				// Status fields are written onto the parsed object, so they overwrite any
				// same-named values from the JSON; action 211 marks this task's result.
				result.returncode = 1;
				result.action = Constants.ACTION_USER_PROFILE;
				result.message = "UserProfile Task Successful";
			}
		} catch (Exception e) {
			Log.wtf(TAG, e);         
			// Every failure happens before result is reassigned, so these fields go onto the
			// object created at the start, which is never null here.
			result.returncode = -1;
			result.message = e.getMessage();
		}

		return result;
	}
	@Override
	protected void onPostExecute(UserProfileResponse result) {

		//Dismissing the progress dialog
		if (userProfileProcessDialog != null) {
			userProfileProcessDialog.dismiss();
			userProfileProcessDialog = null;
		}
		
		if(revisedListener == null) {
			listener.onCompleted(result);
		} else {
			revisedListener.onCompleted(result);
		}
	}

}
