/*
 * Fetches a page of the user's image list as JSON and parses it into an ImagesResponse for either
 * an ImagesFragment or a ContactDetailsFragment, whichever the constructor received. A progress
 * dialog is shown on the UI thread before the request and dismissed before the result is
 * delivered. Credentials come from the application's stored credentials, using the password or the
 * access token depending on USER_SSO_ENABLED. Errors, including a missing URL, come back as
 * returncode -1 with a message rather than as exceptions.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.ContactDetailsFragment;
import com.ixnotec.powershare.ImagesFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.ImagesResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyImages extends AsyncTask<Integer, Integer, ImagesResponse> {
	private final String TAG = "MyImages AsycTask";
    ImagesFragment listener=null;
    ContactDetailsFragment contactListener=null;
    ProgressDialog gettingImagesDialog;
    private String password;
    private String accessToken;

    /**
     * Each constructor sets one listener and leaves the other null; contactListener being null is
     * what selects the ImagesFragment path in both callbacks.
     */
    public MyImages(ContactDetailsFragment listener) {
        this.contactListener = listener;
    }

    public MyImages(ImagesFragment listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(contactListener==null){
            // The ImagesFragment dialog is skipped when that activity is finishing, while the
            // ContactDetailsFragment path shows it with no such check.
            if(listener != null && !listener.getActivity().isFinishing())
            {
                gettingImagesDialog = ProgressDialog.show(listener.getActivity(), null,"Getting Images List");
            }
        }else
        {
            gettingImagesDialog = ProgressDialog.show(contactListener.getActivity(), null, "Getting Images List");
        }
    }

	@Override
    protected ImagesResponse doInBackground(Integer... param) {
		ImagesResponse output = new ImagesResponse();
		String userName = PowerShareApplication.getInstance().getCredentials().userName;
		String url = PowerShareApplication.getInstance().getCredentials().url;
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
		{
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		}else {
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		}
		try {
		    List<NameValuePair> headers = new ArrayList<NameValuePair>();
            headers.add(new BasicNameValuePair("Content-Type", "application/json"));
            if (!Utils.getBoolForName("USER_SSO_ENABLED", false)){
                if (password != null)
                {
                    headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(userName, password)));
                }
            }else
            {
                if (accessToken != null)
                {
                    headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
                }
            }
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            // execute must be given two values, either of which may be null; null falls back to
            // "0" and "19", so execute(null, null) sends start=0 and end=19 and execute(20, 39)
            // sends start=20 and end=39. Fewer than two values throws inside the try and becomes a
            // -1 response.
            if ( param!=null && param[0] !=null)
            {
                queryParams.add(new BasicNameValuePair("start", param[0].toString()));
            }else{
                queryParams.add(new BasicNameValuePair("start", "0"));
            }
            if(param!=null && param[1] !=null){
                queryParams.add(new BasicNameValuePair("end", param[1].toString()));
            }else{
                queryParams.add(new BasicNameValuePair("end", "19"));
            }
            String response=null;
            // A non-empty URLConstants.URL_MY_IMAGES overrides the stored server URL; only when it
            // is empty is the stored URL plus /studies/myimages.json used, and a null stored URL
            // then ends the task early.
            if (!URLConstants.URL_MY_IMAGES.equalsIgnoreCase("")){
                response = NetworkUtils.get(URLConstants.URL_MY_IMAGES, headers, queryParams);

            }else{
                if (url == null)
                {
                    output.returncode = -1;
                    output.message = "Invalid URL. Please Log Out";
                    return output;
                }else{
                response = NetworkUtils.get(url.concat(Constants.URL_MY_IMAGES), headers, queryParams);

                }
            }
            if (response != null && response.trim().length() > 0) {
                Gson gson = new GsonBuilder().create();

                output = gson.fromJson(response, ImagesResponse.class);
                output.returncode=1;
                // Action 201 tags this response; MyPhysicianImages fills the same ImagesResponse
                // type from the same endpoint but tags it 400.
                output.action = Constants.ACTION_MY_IMAGES;
                output.message = "Successful";
            } else {
                output.returncode = -1;
                output.message = "Invalid Response.Please try again.";
            }

		} catch (Exception e) {
			Log.w(TAG,e);
			output.returncode = -1;
			output.message = e.getMessage();
		}
		return output;
	}


    @Override
    protected void onPostExecute(ImagesResponse result) {
        if (gettingImagesDialog != null && gettingImagesDialog.isShowing()) {
            gettingImagesDialog.dismiss();
            gettingImagesDialog = null;
        }
            // The result goes to whichever listener the constructor set.
            if(contactListener==null){
                listener.onCompleted(result);
            }else{
                contactListener.onCompleted(result);
            }
    }
}
