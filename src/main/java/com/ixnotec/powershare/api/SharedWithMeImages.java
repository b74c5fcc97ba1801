/*
 * Fetches the list of images shared with the signed-in user on a worker thread and hands the
 * parsed result to an ImagesFragment. onPreExecute puts up a progress dialog on the fragment's
 * activity. doInBackground reads credentials from the application singleton, adds an Authorization
 * header built from either the password or the SSO access token, issues a GET and records the
 * outcome in returncode and message. onPostExecute then dismisses the dialog and calls the
 * fragment's onCompleted.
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

public class SharedWithMeImages extends AsyncTask<Integer,Integer,ImagesResponse> {
	
	private final String TAG="SharedWithMeImages_AsycTask";
	ImagesFragment listener;
	private String password;
	private String accessToken;
	
	
	private ProgressDialog gettingImagesDialog;
	
	public SharedWithMeImages(ImagesFragment listener)
	{
	
	
		this.listener=listener;
		
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		gettingImagesDialog=ProgressDialog.show(listener.getActivity(), null, "Getting Images List");
	}
	
	
	
	
	@Override
	protected ImagesResponse doInBackground(Integer... params) {
        ImagesResponse result = new ImagesResponse();
        String username=PowerShareApplication.getInstance().getCredentials().userName;
        String url=PowerShareApplication.getInstance().getCredentials().url;

        // The USER_SSO_ENABLED flag defaults to false, so when it is missing the password path is
        // taken, both here and again when the headers are built.
        if(!Utils.getBoolForName("USER_SSO_ENABLED", false))
        	password=PowerShareApplication.getInstance().getCredentials().passWord;
        else
        	accessToken=PowerShareApplication.getInstance().getCredentials().accessToken;
		try{
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			if(!Utils.getBoolForName("USER_SSO_ENABLED", false))
			{
				
				if(password!=null) 
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,NetworkUtils.generateAuthHeader(username, password)));
				
			}
			else
			{
				if(accessToken != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
			}
			String jsonResult;
			// A non-empty URLConstants value overrides the per-login server. Otherwise
			// Constants.URL_SHARED_WITH_ME_IMAGES is appended to the stored credentials url.
			if(!URLConstants.URL_SHARED_WITH_ME_IMAGES.equalsIgnoreCase(""))
			{
				jsonResult = NetworkUtils.get(URLConstants.URL_SHARED_WITH_ME_IMAGES , headers, null);
			}
			else
			{
				// Without a stored url no request is made, and the task returns early with
				// returncode -1.
				if(url==null)
				{
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
				jsonResult = NetworkUtils.get(url.concat(Constants.URL_SHARED_WITH_ME_IMAGES) , headers, null);
			}
			if(jsonResult!=null&&jsonResult.trim().length()>0)
			{
				Gson gson = new GsonBuilder().create();
				// Gson replaces result with a new object, so the status fields below are set after
				// parsing and overwrite anything the JSON held under those names. Action 401 tags
				// this response for the listener.
				result = gson.fromJson(jsonResult, ImagesResponse.class);
				result.returncode=1;
				result.action=Constants.ACTION_SHARED_WITH_ME_IMAGES;
				result.message="Successful";
			}
			else
			{
				result.returncode=-1;
				result.message="Invalid Response.Please try again.";
			}
	    }
		catch(Exception e)
		{
			// Any exception, including a JSON parse failure, becomes returncode -1 carrying the
			// exception's message, which may be null.
			Log.w(TAG, e);
			result.returncode=-1;
			result.message=e.getMessage();
		}
	
		return result;
	}
	
	@Override
	protected void onPostExecute(ImagesResponse result) {
		
		// Clearing the reference after dismissing it stops a second dismiss on the same dialog.
		if(gettingImagesDialog!=null&&gettingImagesDialog.isShowing())
		{
			gettingImagesDialog.dismiss();
			gettingImagesDialog=null;
		}
		// This callback also runs on failure, so the fragment has to check returncode itself.
		listener.onCompleted(result);
	}

}
