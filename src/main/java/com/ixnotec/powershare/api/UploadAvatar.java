/*
 * Sends a local JPEG file as the user's avatar in a background PUT request and reports a
 * BasicResponse to the settings screen. doInBackground reads credentials from the application and
 * picks password or token authorization by the USER_SSO_ENABLED flag. It then chooses a configured
 * or derived URL and maps the reply to a return code. onPostExecute hands that result to the
 * listener on the UI thread.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.SettingsFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads the user's avatar image with a PUT request.
 */
public class UploadAvatar extends AsyncTask<String, String, BasicResponse> {

	private final String TAG = "UploadAvatar AsycTask";
	SettingsFragment listener;
	private String password;
	private String accessToken;

	public UploadAvatar(IAsyncTaskListener listener) {
		// The listener is cast to SettingsFragment, so callers must pass that fragment; any other
		// implementation fails here with a ClassCastException.
		this.listener = (SettingsFragment) listener;
	}

	

	@Override
	protected BasicResponse doInBackground(String... args) {
		BasicResponse result = new BasicResponse();
		String url = "";
		String userName = PowerShareApplication.getInstance().getCredentials().userName;
		String baseUrl = PowerShareApplication.getInstance().getCredentials().url;
		
		if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		} else {
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		}
		try {
			
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
				// With no stored credential the Authorization header is left out and the request
				// is still sent.
				if (password != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(userName, password)));
			}else{
				if (accessToken != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
			}
			
			headers.add(new BasicNameValuePair("Accept", "application/json"));
			headers.add(new BasicNameValuePair("Content-Type", "image/jpeg"));

			String base64Image = null;
			// args[0] is the Base64 JPEG text handed to NetworkUtils.put; a null first
			// argument leaves it null.
			if(args != null && args[0] != null){
				base64Image = args[0];
			}
			
		
			
			String resultJson = "";
			
			if(!URLConstants.URL_UPLOAD_AVATAR.equalsIgnoreCase("")) {
				
				resultJson = NetworkUtils.put(URLConstants.URL_UPLOAD_AVATAR, headers, base64Image);
			} else {
				if (baseUrl == null) {
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
				// Reached only when no avatar URL is configured; the stored base URL must be
				// present and is extended with the avatar path.
				url = baseUrl.concat(Constants.URL_UPLOAD_AVATAR);
				resultJson = NetworkUtils.put(url, headers, base64Image);
			}

			

			// Only an empty reply body counts as success (return code 1); any body at all is
			// reported as -1.
			if(  resultJson.equalsIgnoreCase("") ){
				result.returncode = 1;
				result.message = "Successful";
			} else{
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
	protected void onPostExecute(BasicResponse result) {
		listener.onCompleted(result);
	}

}
