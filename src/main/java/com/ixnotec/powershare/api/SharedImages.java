/*
 * Fetches one page of images shared with the user while a progress dialog is shown over the
 * ImagesFragment's activity. onPreExecute opens the dialog on the UI thread, and doInBackground
 * builds headers and start/end paging parameters, picks the URL and parses the reply into an
 * ImagesResponse tagged with action 200. onPostExecute closes the dialog before handing the result
 * to the fragment. The dialog field is the state carried from the first UI-thread callback to the
 * last.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.ImagesFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.ImagesResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SharedImages extends AsyncTask<Integer, Integer, ImagesResponse> {
	private final String TAG = "SharedImages AsycTask";
	ImagesFragment listener;
	private String accessToken;
	/**
	 * Created in onPreExecute and cleared in onPostExecute once dismissed.
	 */
	private ProgressDialog gettingImagesDialog;
	private String password;

	public SharedImages(ImagesFragment listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() 
	 {

		super.onPreExecute();
		// Requires the fragment to be attached to an activity when execute is called, since the
		// dialog is shown in that activity.
		gettingImagesDialog = ProgressDialog.show(listener.getActivity(), null, "Getting Images List");
		
	 }
	@Override
	protected ImagesResponse doInBackground(Integer... args) {
		ImagesResponse result = new ImagesResponse();
		
		String username = PowerShareApplication.getInstance().getCredentials().userName;
		String url = PowerShareApplication.getInstance().getCredentials().url;
		
		if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
			password = PowerShareApplication.getInstance().getCredentials().passWord;
        } else {
        	accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
        }

		try {
			 List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
			 headerParams.add(new BasicNameValuePair("Content-Type","application/json"));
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
  			  // The Integer args give the page bounds, and a null start or end falls back to 0 or
  			  // 19. So execute(null, null) asks for start=0&end=19 and execute(20, 39) for
  			  // start=20&end=39.
  			  if(args != null && args[0]!=null)
  				  queryParams.add(new BasicNameValuePair("start", args[0].toString()));
  			  else
  				  queryParams.add(new BasicNameValuePair("start", "0"));
  			  if(args != null && args[1]!=null ) 
  				queryParams.add(new BasicNameValuePair("end", args[1].toString()));
  			  else
  				queryParams.add(new BasicNameValuePair("end", "19"));
			  String response ;
			  // A non-empty URLConstants.URL_SHARED_IMAGES overrides the server URL from the
			  // credentials; otherwise /studies/shared.json is appended to that URL.
			  if(!URLConstants.URL_SHARED_IMAGES.equalsIgnoreCase("")){
			   response = NetworkUtils.get(
						URLConstants.URL_SHARED_IMAGES,headerParams,  queryParams);
			  } else if(url != null){
				  response = NetworkUtils.get(
							url.concat(Constants.URL_SHARED_IMAGES),headerParams,  queryParams);
			  } else {
			  // With neither URL available no request is sent and the user is told to log out;
			  // onPostExecute still runs and closes the dialog.
			  result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
			  }
			  
			if(response != null && response.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// The parsed object replaces the empty result, so the status fields below land on
				// it.
				result = gson.fromJson(response,ImagesResponse.class);
										
				result.returncode  = 1;
				result.action = Constants.ACTION_SHARED_IMAGES;
				result.message = "Successful";
					
			} else {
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
	protected void onPostExecute(ImagesResponse result) {
		// Checking both null and isShowing avoids dismissing a dialog already closed; clearing the
		// field drops the reference to it.
		if (gettingImagesDialog != null && gettingImagesDialog.isShowing()) {
			gettingImagesDialog.dismiss();
			gettingImagesDialog = null;
		}
		
		listener.onCompleted(result);
	}

}
