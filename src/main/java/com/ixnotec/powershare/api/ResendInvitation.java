/*
 * Re-sends a contact invitation on a background thread by POSTing a fixed JSON body to a
 * caller-supplied invitation URL, then hands a BasicResponse to the owning ContactDetailsFragment.
 * doInBackground chooses Basic username/password or access-token authorization from the stored SSO
 * flag, builds the body, and judges success by comparing the reply text with what it sent.
 * onPostExecute then delivers the result on the UI thread.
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResendInvitation extends AsyncTask<String, String, BasicResponse> {
	private final String TAG = "ResendInvitation AsycTask";
	/**
	 * Set in the constructor by casting the listener, so the caller must pass a
	 * ContactDetailsFragment or construction throws ClassCastException.
	 */
	ContactDetailsFragment listener;
	private String accessToken;
	private String password;
	String invitationUrl;

	public ResendInvitation(IAsyncTaskListener listener, String invitationUrl) {
		this.listener = (ContactDetailsFragment) listener;
		this.invitationUrl =invitationUrl;
	}

	@Override
	protected BasicResponse doInBackground(String... arg0) {
		BasicResponse result = new BasicResponse();
		String username = PowerShareApplication.getInstance().getCredentials().userName;
		// Only one of password or accessToken is read per run; the same flag is checked again
		// below to pick the matching Authorization header.
		if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
			password = PowerShareApplication.getInstance().getCredentials().passWord;
        } else {
        	accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
        }
		try {
			 List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
			 headerParams.add(new BasicNameValuePair("Content-Type","application/json"));

			 if(!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
					// With no stored secret the request still goes out, just without an
					// Authorization header.
					if (password != null) {
						headerParams.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,NetworkUtils.generateAuthHeader(username, password)));
					}
			 } else {
					if (accessToken != null) {
						headerParams.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
					}
				}
			   HashMap<String, Boolean> invitationMap = new HashMap<String, Boolean>(4);
				invitationMap.put("agreedToTerms", false);
				invitationMap.put("grantedUploadPrivilege", false);
				invitationMap.put("grantedCopyPrivilege", false);
				invitationMap.put("resend", true);
				// Builds
				// {"invitation":{"agreedToTerms":false,"grantedUploadPrivilege":false,"grantedCopyPrivilege":false,"resend":true}},
				// with key order following HashMap iteration; this exact text is what the reply is
				// compared against.
				JSONObject	invitationKeyvalue = new JSONObject(invitationMap);
			  	JSONObject	invitationKeyName = new JSONObject();
	  			invitationKeyName.accumulate("invitation", invitationKeyvalue);
	  		    String jsonString = invitationKeyName.toString();
	  			String response = NetworkUtils.post(invitationUrl, headerParams, jsonString);
				
				// The server echoes the posted body back on success
				if(response.equalsIgnoreCase(jsonString)) {
					// Any other reply leaves returncode and message as the new BasicResponse set
					// them, so the caller sees no success marker.
					result.returncode  = 1;
					result.message = "Successful";
					
				} 
		} catch (Exception e) {
			Log.w(TAG, e);
			// Any failure, including network errors, becomes returncode -1 with the exception's
			// message, which may be null.
			result.returncode = -1;
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(BasicResponse result) {
		listener.onCompleted(result);
	}

}
