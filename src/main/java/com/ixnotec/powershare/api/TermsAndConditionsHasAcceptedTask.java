/*
 * Asks the server whether a user has accepted the terms and conditions, on behalf of either a
 * LoginFragment or a PasscodeFragment. Each constructor sets exactly one listener and the matching
 * isPasscode value. onPreExecute shows a dialog on that listener's activity. doInBackground GETs
 * the constant endpoint or /rest/terms/accepted under the stored url, with a username parameter,
 * and reads the raw body as a boolean. onPostExecute dismisses the dialog and routes the result to
 * whichever listener is set.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.LoginFragment;
import com.ixnotec.powershare.PasscodeFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.TermsAndConditionsHasAcceptedResponse;
import com.ixnotec.powershare.network.IOExceptionWithContent;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TermsAndConditionsHasAcceptedTask extends AsyncTask<String,String,TermsAndConditionsHasAcceptedResponse> {

	private final String TAG="TermsAndConditionsHasAcceptedTask_AsycTask";
	private String password;
	private String accessToken;
	ProgressDialog hasAcceptedTermsProcessDialog;
	LoginFragment listener;
	PasscodeFragment passcodeListener;
	boolean isPasscode;
	String url;
	
	/**
	 * Login path: passcodeListener stays null, which both onPreExecute and onPostExecute use to
	 * pick this listener.
	 */
	public TermsAndConditionsHasAcceptedTask(LoginFragment listener)
	{
	
	
		this.listener=listener;
		this.passcodeListener = null;
		this.isPasscode = false;
		
	}
	
	/**
	 * Passcode path: listener is null, and isPasscode true drops the Content-Type header from the
	 * request.
	 */
	public TermsAndConditionsHasAcceptedTask(PasscodeFragment listener)
	{
		this.passcodeListener=listener;
		this.listener = null;
		isPasscode = true;
	}
	
	@Override
	protected void onPreExecute() {
		// A null passcodeListener means the task was built for LoginFragment.
		if(passcodeListener==null)
			hasAcceptedTermsProcessDialog=ProgressDialog.show(listener.getActivity(), null, "Checking the Terms and Conditions");
		else
			hasAcceptedTermsProcessDialog=ProgressDialog.show(passcodeListener.getActivity(), null, "Checking the Terms and Conditions");
	}
	
	
	
	
	@Override
	protected TermsAndConditionsHasAcceptedResponse doInBackground(String... params) {
        TermsAndConditionsHasAcceptedResponse result = new TermsAndConditionsHasAcceptedResponse();
        String username=PowerShareApplication.getInstance().getCredentials().userName;
        url=PowerShareApplication.getInstance().getCredentials().url;
        
       
        if(!Utils.getBoolForName("USER_SSO_ENABLED", false))
        	password=PowerShareApplication.getInstance().getCredentials().passWord;
        else
           	accessToken=PowerShareApplication.getInstance().getCredentials().accessToken;
      
		try{
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			// On the passcode path only an Authorization header is sent.
			if(!isPasscode)
				headers.add(new BasicNameValuePair("Content-Type", "application/json"));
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
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			// Here a null first argument falls back to the logged-in username rather than sending
			// nothing, as a null or empty argument array does.
			if(params!=null && params.length>0)
			{
                if(params[0] == null)
                     requestParams.add(new BasicNameValuePair("username", username));
                else
                     requestParams.add(new BasicNameValuePair("username", params[0]));
			}
            else
                  requestParams.add(new BasicNameValuePair("username", username)); 
			String jsonResult="";
			
			// A non-empty constant endpoint overrides the url from the credentials.
			if(!URLConstants.URL_TERMS_AND_CONDITIONS_HAS_ACCEPTED.equalsIgnoreCase(""))
			{
				
				jsonResult= NetworkUtils.get(URLConstants.URL_TERMS_AND_CONDITIONS_HAS_ACCEPTED, headers, requestParams);
			}
			else
			{
				// Without a stored url the task returns returncode -1 and makes no request.
				if(url!=null)
					jsonResult= NetworkUtils.get(url.concat(Constants.URL_TERMS_AND_CONDITIONS_HAS_ACCEPTED), headers, requestParams);
				else
				{
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
			}
			if(jsonResult!=null)
			{
				// The body is not parsed as JSON. parseBoolean gives true only for "true" in any
				// case, so "TRUE" gives true, while " true", "" or a JSON object give false.
				// returncode is still 1 in every such case.
				result.hasAccepted = Boolean.parseBoolean(jsonResult);
				result.returncode=1;
				// Action 221 identifies this check to the listener.
				result.action=Constants.ACTION_TERMS_AND_CONDITIONS_HAS_ACCEPTED;
				result.message="Terms & Condtions Has Accepted Task Successful";
				
				
			}
			else
			{
			
				result.returncode=-1;
				result.message="Invalid Response.Please try again.";
			}
		
		}
		catch(IOExceptionWithContent e)
		{
			result.returncode=-1;
			result.message= e.getMessage();
		}
		catch(Exception e)
		{
			Log.wtf(TAG, e);
			result.returncode=-1;
			result.message=e.getMessage();
		}
	
		return result;
	}
	
	@Override
	protected void onPostExecute(TermsAndConditionsHasAcceptedResponse result) {
		if(hasAcceptedTermsProcessDialog!=null)
		{
			hasAcceptedTermsProcessDialog.dismiss();
			hasAcceptedTermsProcessDialog=null;
		}
		// A null login listener means the passcode constructor was used.
		if(listener==null)
		{
			passcodeListener.onCompleted(result);
		}
		else
		{
			listener.onCompleted(result);
		}
	}
	
	
	

}
