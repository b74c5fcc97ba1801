/*
 * Loads the images shared with the user's groups while a progress dialog is shown over the
 * ImagesFragment's activity. onPreExecute shows the dialog, and doInBackground authenticates,
 * chooses a URL and parses the reply into an ImagesResponse tagged with action 402. onPostExecute
 * dismisses the dialog and then notifies the fragment, so the dialog field links the two UI-thread
 * callbacks.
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

public class SharedWithGroupImages extends AsyncTask<Integer, Integer, ImagesResponse> {
	private final String TAG = "SharedWithGroupImages_AsycTask";
	ImagesFragment listener;
	private String accessToken;
	/**
	 * Shown in onPreExecute, dismissed and cleared in onPostExecute.
	 */
	private ProgressDialog gettingImagesDialog;
	private String password;

	public SharedWithGroupImages(ImagesFragment listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute()
	 {

		super.onPreExecute();
		// The fragment must be attached to an activity when the task starts, because the dialog is
		// shown in that activity.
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
			 // Only an Authorization header is sent here, with no Content-Type, and the request
			 // below carries no start/end query parameters.
			 if(!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
					if (password != null) {
						headerParams.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,NetworkUtils.generateAuthHeader(username, password)));
					}
			 } else {
					if (accessToken != null) {
						headerParams.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
					}
				}
			  String response ;
			  // A non-empty URLConstants override wins; otherwise the path from
			  // Constants.URL_SHARED_WITH_GROUP_IMAGES is appended to the stored server URL.
			  if(!URLConstants.URL_SHARED_WITH_GROUP_IMAGES.equalsIgnoreCase("")){
			   response = NetworkUtils.get(
						URLConstants.URL_SHARED_WITH_GROUP_IMAGES,headerParams,  null);
			  } else if(url != null){
				  response = NetworkUtils.get(
							url.concat(Constants.URL_SHARED_WITH_GROUP_IMAGES),headerParams,  null);
			  } else {
			  // A null server URL returns early without a request, asking the user to log out.
			  result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
			  }

			if(response != null && response.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// Gson builds a fresh ImagesResponse that replaces the empty one before the status
				// fields are set.
				result = gson.fromJson(response,ImagesResponse.class);

				result.returncode  = 1;
				result.action = Constants.ACTION_SHARED_WITH_GROUP_IMAGES;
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
		// Dismisses only a dialog that is still showing, then notifies the fragment with the
		// result.
		if (gettingImagesDialog != null && gettingImagesDialog.isShowing()) {
			gettingImagesDialog.dismiss();
			gettingImagesDialog = null;
		}

		listener.onCompleted(result);
	}

}
