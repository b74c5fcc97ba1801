/*
 * Loads the JSON details of a single study and passes them to an IAsyncTaskListener, without
 * showing any dialog. The study's address is given as the first execute argument. doInBackground
 * builds Content-Type and Authorization headers from the stored credentials, requests that address
 * with ".json" appended and parses the body into StudyDetailResponse. onPostExecute forwards the
 * response unchanged.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.StudyDetailResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StudyDetails extends AsyncTask<String,String,StudyDetailResponse>  {

	private final String TAG="StudyDetails_ AsycTask";
	IAsyncTaskListener listener;
	private String password;
	private String accessToken;
	
	public StudyDetails(IAsyncTaskListener listener)
	{
		this.listener=listener;
	}

	@Override
	protected StudyDetailResponse doInBackground(String... params) {
		StudyDetailResponse result=new StudyDetailResponse();
        String username=PowerShareApplication.getInstance().getCredentials().userName;
 		if(!Utils.getBoolForName("USER_SSO_ENABLED", false))
 			password=PowerShareApplication.getInstance().getCredentials().passWord;
 		else
 			accessToken=PowerShareApplication.getInstance().getCredentials().accessToken;
		try{
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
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
			// The argument must be an absolute URL without the extension. For example,
			// ".../studies/7" is requested as ".../studies/7.json". A string with no protocol
			// makes java.net.URL throw, and the catch reports that as returncode -1.
			if(params!=null&&params[0]!=null)
			{
				URL studyUrl=new URL(params[0]+".json");
				String jsonResult= NetworkUtils.get(studyUrl.toString(), headers, null);
				if(jsonResult!=null&&jsonResult.trim().length()>0)
				{
					Gson gson = new GsonBuilder().create();
					result = gson.fromJson(jsonResult, StudyDetailResponse.class);
					// Unlike the sibling tasks, no action code is set here, so listeners can tell
					// success only from returncode.
					result.returncode=1;
					result.message="Success";
				}
				else
				{
					result.returncode=-1;
					result.message="Invalid Response.Please try again.";
				}
			}
			else
			{
				
				// Only the message is set in this case, so returncode keeps the default of a
				// freshly built StudyDetailResponse.
				result.message="Invalid Study Url";
			}
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
			result.returncode=-1;
			result.message=e.getMessage();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(StudyDetailResponse result){
		
		// Runs for failures as well as successes.
		listener.onCompleted(result);
	}
}
