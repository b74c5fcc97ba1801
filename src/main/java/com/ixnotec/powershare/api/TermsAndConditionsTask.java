/*
 * Retrieves the terms and conditions for one of three screens: login, passcode or terms-of-use.
 * Each constructor sets one listener and nulls the other two. onPreExecute and onPostExecute check
 * listener first, then termsOfUseListener, and fall back to passcodeListener. doInBackground sends an
 * authenticated GET with a username parameter to the constant endpoint or to /rest/terms/view
 * under the stored url. It parses the reply into TermsAndConditionsResponse with action 222.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.LoginFragment;
import com.ixnotec.powershare.PasscodeFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.TermsofUseFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.TermsAndConditionsResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TermsAndConditionsTask extends AsyncTask<String,String,TermsAndConditionsResponse>{

	private final String TAG="TermsAndConditionsTask_AsycTask";
	private String password;
	private String accessToken;
	ProgressDialog termsAndConditionsProcessDialog;
	LoginFragment listener;
	TermsofUseFragment termsOfUseListener;
	PasscodeFragment passcodeListener;
	/**
	 * Only the PasscodeFragment constructor takes a value for this flag, and the other two
	 * constructors set it false.
	 */
	boolean isPasscode = false;
	String url;
	public TermsAndConditionsTask(LoginFragment listener)
	{
		this.listener=listener;
		this.termsOfUseListener = null;
		this.passcodeListener = null;
		this.isPasscode=false;
	}
	/**
	 * On this path the dialog and the callback go to passcodeListener whatever value isPasscode
	 * has, because both are chosen only by which listeners are null.
	 */
	public TermsAndConditionsTask(PasscodeFragment listener, boolean isPasscode)
	{
		this.passcodeListener=listener;
		this.isPasscode=isPasscode;
		this.listener = null;
		this.termsOfUseListener = null;
	}
	public TermsAndConditionsTask(TermsofUseFragment listener)
	{
		this.termsOfUseListener=listener;
		this.listener = null;
		this.passcodeListener = null;
		this.isPasscode = false;
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is chosen in the same order as the callback: login listener, then
		// terms-of-use, then passcode.
		if(listener==null)
		{
			if(termsOfUseListener==null)
			{
				termsAndConditionsProcessDialog=ProgressDialog.show(passcodeListener.getActivity(), null, "Retrieving the Terms and Conditions");
			}
			else
			{
					// If no dialog is created, the field stays null, and onPostExecute's null
					// check skips dismissing it.
					if(!isPasscode)
						termsAndConditionsProcessDialog=ProgressDialog.show(termsOfUseListener.getActivity(), null, "Retrieving the Terms and Conditions");
			}
		}
		else
		{
			if(!isPasscode)
				termsAndConditionsProcessDialog=ProgressDialog.show(listener.getActivity(), null, "Retrieving the Terms and Conditions");
		}
	}

	@Override
	protected TermsAndConditionsResponse doInBackground(String... params) {
        TermsAndConditionsResponse result = new TermsAndConditionsResponse();
        String username=PowerShareApplication.getInstance().getCredentials().userName;
        url=PowerShareApplication.getInstance().getCredentials().url;
        if(!Utils.getBoolForName("USER_SSO_ENABLED", false))
        	password=PowerShareApplication.getInstance().getCredentials().passWord;
        else
           	accessToken=PowerShareApplication.getInstance().getCredentials().accessToken;
      
		try{
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// JSON Content-Type and Accept headers are always sent, and Authorization depends on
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
      
            // A non-null first argument is sent as the username, and a null array or the empty
            // one from execute() sends the logged-in name. A null first element sends no username.
            if(params!=null && params.length>0)
            {
                    if(params[0] != null)
                         requestParams.add(new BasicNameValuePair("username", params[0]));
            }
            else
                  requestParams.add(new BasicNameValuePair("username", username)); 
      
			
            // A non-empty URLConstants value replaces the path built from the credentials url.
            if(!URLConstants.URL_TERMS_AND_CONDITIONS.equalsIgnoreCase(""))
            {
            	jsonResult= NetworkUtils.get(URLConstants.URL_TERMS_AND_CONDITIONS, headers, requestParams);
            }
            else
            {
            	// Without a stored url the task returns returncode -1 and makes no request.
            	if(url!=null)
            		jsonResult= NetworkUtils.get(url.concat(Constants.URL_TERMS_AND_CONDITIONS), headers, requestParams);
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
				result = gson.fromJson(jsonResult, TermsAndConditionsResponse.class);
				// A null result from Gson, such as for an empty body, skips these assignments and
				// is delivered to the listener as null.
				if(result!=null)
				{
					result.returncode=1;
					// Action 222 tags this as the terms content response.
					result.action=Constants.ACTION_TERMS_AND_CONDITIONS;
					result.message="Terms and Conditions Task Successful";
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
			// Every failure becomes returncode -1 carrying the exception's message, which may be
			// null.
			Log.wtf(TAG, e);
			result.returncode=-1;
			result.message=e.getMessage();
		}
	
		return result;
	}
	
	@Override
	protected void onPostExecute(TermsAndConditionsResponse result) {
		// The dialog is dismissed once and then cleared, because some paths never create it.
		if(termsAndConditionsProcessDialog!=null)
		{
			termsAndConditionsProcessDialog.dismiss();
			termsAndConditionsProcessDialog=null;
		}
		// The routing mirrors onPreExecute, so the screen that saw the dialog is the one that
		// receives the result.
		if(listener==null)
		{
			if(termsOfUseListener==null)
				passcodeListener.onCompleted(result);
			else
			{
				if(!isPasscode)
					termsOfUseListener.onCompleted(result);
			}
		}
		else
		{
			if(!isPasscode)
				listener.onCompleted(result);
			
		}
		
	}

}
