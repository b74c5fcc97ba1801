/*
 * Requests the same image-list endpoint as MyImages, with the same credential handling, paging
 * defaults and URL override, and delivers the parsed ImagesResponse to an ImagesFragment tagged
 * with action 400. A progress dialog on the fragment's activity is shown before the request and
 * dismissed before delivery. Errors come back as returncode -1 with a message; the only early
 * return is for a missing stored URL when no override URL is set.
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

public class MyPhysicianImages extends AsyncTask<Integer, Integer, ImagesResponse> {
    ImagesFragment listener;
    private final String TAG = "MyPhysicianImages_AsycTask";
    private ProgressDialog gettingImagesDialog;
    private String password;
    private String accessToken;

    public MyPhysicianImages(ImagesFragment listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog uses the listener's activity with no finishing or null check, so the fragment
        // needs to be attached when execute is called.
        gettingImagesDialog = ProgressDialog.show(listener.getActivity(), null,"Getting Images List");
    }

    @Override
    protected ImagesResponse doInBackground(Integer... param) {
        ImagesResponse output = new ImagesResponse();
        String username = PowerShareApplication.getInstance().getCredentials().userName;
        String url = PowerShareApplication.getInstance().getCredentials().url;
        // The SSO flag is read here and again when building headers; if it changes in between, the
        // matching secret is null and the request goes out with no Authorization header.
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
                    headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(username, password)));
                }
            }else
            {
                if (accessToken != null)
                {
                    headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
                }
            }
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            // start and end default to "0" and "19" only when their own value is null, so
            // execute(40, null) sends start=40 and end=19; param must hold at least two elements
            // or the index throws and the catch returns -1.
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
            // Parsing replaces output, so the success fields are written onto the parsed object
            // rather than the one created above.
            if (response != null && response.trim().length() > 0) {
                Gson gson = new GsonBuilder().create();

                output = gson.fromJson(response, ImagesResponse.class);
                output.returncode=1;
                output.action = Constants.ACTION_MY_PHYSICIAN_IMAGES;
                output.message = "Successful";
            } else {
                output.returncode = -1;
                output.message = "Invalid Response.Please try again.";
            }

        } catch (Exception e) {
            // Any exception in the request or parsing is logged and turned into returncode -1 with
            // the exception's message, which may itself be null.
            Log.w(TAG,e);
            output.returncode = -1;
            output.message = e.getMessage();
        }
        return output;
    }


    @Override
    protected void onPostExecute(ImagesResponse result) {
        // The dialog is dismissed before onCompleted runs, so the listener never sees it still
        // open.
        if (gettingImagesDialog != null && gettingImagesDialog.isShowing()) {
            gettingImagesDialog.dismiss();
            gettingImagesDialog = null;
        }

        listener.onCompleted(result);
    }
}
