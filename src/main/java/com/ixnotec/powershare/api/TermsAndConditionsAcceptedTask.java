/*
 * Tells the server that a user has accepted the terms and conditions and reports back to a
 * TermsAndConditionsRevisedFragment. onPreExecute shows a progress dialog. doInBackground sends an
 * authenticated GET with a username request parameter, either to the URLConstants endpoint or to
 * /rest/terms/accept under the stored server url, and parses the reply into BasicResponse.
 * onPostExecute dismisses the dialog and calls onCompleted. The url field is overwritten from the
 * credentials on every run.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.TermsAndConditionsRevisedFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TermsAndConditionsAcceptedTask extends AsyncTask<String,String,BasicResponse> {

	private final String TAG="TermsAndConditionsAcceptedTask_AsycTask";
	private String password;
	private String accessToken;
	ProgressDialog termsAndConditionsAcceptedProcessDialog;
	TermsAndConditionsRevisedFragment listener;
	String url;
	
	
	
	public TermsAndConditionsAcceptedTask(TermsAndConditionsRevisedFragment listener)
	{
	
	
		this.listener=listener;
		
	}
	
	
	@Override
	protected void onPreExecute() {
		// The dialog is attached to the fragment's activity, so the fragment has to be attached
		// when execute is called.
		termsAndConditionsAcceptedProcessDialog=ProgressDialog.show(listener.getActivity(), null, "Accepting the Terms and Conditions");
	}
	
	
	
	
	@Override
	protected BasicResponse doInBackground(String... params) {
        BasicResponse result = new BasicResponse();
        String username=PowerShareApplication.getInstance().getCredentials().userName;
        url=PowerShareApplication.getInstance().getCredentials().url;
        
        if(!Utils.getBoolForName("USER_SSO_ENABLED", false))
        	password=PowerShareApplication.getInstance().getCredentials().passWord;
        else
           	accessToken=PowerShareApplication.getInstance().getCredentials().accessToken;
      
		try{
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// Both Content-Type and Accept declare JSON here, and the Authorization header follows
			// the SSO flag.
			headers.add(new BasicNameValuePair("Content-Type", "application/json"));
			headers.add(new BasicNameValuePair("Accept", "application/json"));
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
			String jsonResult ="";
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
      
            // Username choice: a non-null first argument is sent, and a null or empty argument
            // array, as execute() with no arguments gives, sends the logged-in name. A null first
            // element sends no username at all.
            if(params!=null && params.length>0)
            {
                    if(params[0] != null)
                         requestParams.add(new BasicNameValuePair("username", params[0]));
            }
            else
                  requestParams.add(new BasicNameValuePair("username", username)); 
      
			
            // A non-empty constant endpoint wins over the server url read from the credentials.
            if(!URLConstants.URL_TERMS_AND_CONDITIONS_ACCEPT.equalsIgnoreCase(""))
            {
            	jsonResult= NetworkUtils.get(URLConstants.URL_TERMS_AND_CONDITIONS_ACCEPT, headers, requestParams);
            }
            else
            {
            	// Without a stored url the task returns returncode -1 before any request is made.
            	if(url!=null)
            		jsonResult= NetworkUtils.get(url.concat(Constants.URL_TERMS_AND_CONDITIONS_ACCEPT), headers, requestParams);
            	else
            	{
            		result.returncode = -1;
            		result.message = "Invalid URL. Please Log Out";
            		return result;
            	}
            }
			
			if(jsonResult!=null)
			{
				Gson gson = new GsonBuilder().create();
				result = gson.fromJson(jsonResult,BasicResponse.class);
				// When Gson yields null, for example for an empty body, that null is returned and
				// reaches onCompleted unchanged.
				if(result!=null)
				{
					result.returncode=1;
					// Action 223 marks this response as the acceptance result.
					result.action=Constants.ACTION_TERMS_AND_CONDITIONS_ACCEPT;
					result.message="Terms & Condtions Accepted Task Successful";
				}
				
			}
			else
			{
			
				result.returncode=-1;
				result.message="Invalid Response.Please try again.";
			}
		
		}
		catch(Exception e)
		{
			// Failures are logged at the wtf level and reported as returncode -1 with the
			// exception's message.
			Log.wtf(TAG, e);
			result.returncode=-1;
			result.message=e.getMessage();
		}
	
		return result;
	}
	
	@Override
	protected void onPostExecute(BasicResponse result) {
		// The dialog is dismissed without an isShowing check, and the reference is then cleared.
		if(termsAndConditionsAcceptedProcessDialog!=null)
		{
			termsAndConditionsAcceptedProcessDialog.dismiss();
			termsAndConditionsAcceptedProcessDialog=null;
		}
		listener.onCompleted(result);
	}
	
	
	

}
