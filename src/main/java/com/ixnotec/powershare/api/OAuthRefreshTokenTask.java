/*
 * Refreshes an OAuth access token on a background thread. The constructor keeps the listener,
 * refresh token and endpoint. onPreExecute shows a progress dialog on the listener's activity, and
 * doInBackground posts a form-encoded refresh_token grant and turns the JSON reply into an
 * OAuthTokenResponse. onPostExecute then dismisses the dialog and hands that response to
 * onCompleted. Failures arrive as a result object rather than an exception: returncode -1 marks a
 * missing body or a thrown exception, while returncode 1 with action 234 or 244 marks a parsed
 * reply without or with an error field.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PasscodeFragment;
import com.ixnotec.powershare.model.OAuthTokenResponse;
import com.ixnotec.powershare.network.IOExceptionWithContent;

import java.net.URLEncoder;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class OAuthRefreshTokenTask extends AsyncTask<String, String, OAuthTokenResponse> {
	private final String TAG = "OAuthRefreshTokenTask";
	String refreshToken;
    PasscodeFragment listener;
    ProgressDialog refreshOAuthTokensProcessDialog;
    String url;

	public OAuthRefreshTokenTask(IAsyncTaskListener listener, String refreshToken, String url) {
		super();
		// The cast means only a PasscodeFragment may be passed; any other IAsyncTaskListener
		// throws ClassCastException here, before the task is started.
		this.listener = (PasscodeFragment) listener;
		this.refreshToken = refreshToken;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog stays up for the whole
		// request until onPostExecute dismisses it.
		refreshOAuthTokensProcessDialog = ProgressDialog.show(listener.getActivity(), null, "Refreshing Access Token");
	}

	@Override
	protected OAuthTokenResponse doInBackground(String... params) {
		// This default result is kept only on the failure paths; a parsed reply replaces it.
		OAuthTokenResponse result = new OAuthTokenResponse();
		PostMethod httpPost = null;
        String jsonResp = null;
        try {
            // build the form-encoded request body
            String entitystr = "grant_type=refresh_token";
            // The body is built by concatenation with the token URL-encoded, so a refresh token abc
            // gives grant_type=refresh_token&client_id=<client id>&refresh_token=abc.
            entitystr = entitystr.concat("&client_id=");
            entitystr = entitystr.concat(Constants.OAUTH_CLIENT_ID);
            entitystr = entitystr.concat("&refresh_token=");
            entitystr = entitystr.concat(URLEncoder.encode(refreshToken, "UTF-8"));

            HttpClient client = new HttpClient();
            // A new client and method are made on every run, so no connection state is shared
            // between tasks. The false flag on the retry handler below means a request whose body
            // was already sent is not retried.
            httpPost = new PostMethod(url);
            // retry up to three times
            httpPost.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));
                        
            httpPost.addRequestHeader("Content-Type",  "application/x-www-form-urlencoded");
    
            RequestEntity entity = new StringRequestEntity(entitystr, "application/json", "UTF-8");
            httpPost.setRequestEntity(entity);
    
            // executeMethod blocks until the reply arrives. The status code is only logged, so a
            // non-2xx reply with a body is still parsed below and judged by its error field.
            int statusCode = client.executeMethod(httpPost);
            Log.d(TAG, "The statuscode is :" + statusCode);
    
            // A null body keeps the default result and sets returncode -1, and parsing is skipped
            // because jsonResp stays null.
            byte[] responseBody = httpPost.getResponseBody();
            if (responseBody != null ) {
            	// new String(byte[]) decodes with the platform default charset.
            	jsonResp =  new String(responseBody);
            } else {
            	result.returncode = -1;
            	result.message = "Invalid Request with no Response. Please try again.";
            }
            
            if (jsonResp != null) {
            	Gson gson = new GsonBuilder().create();
            	// Parsing replaces result entirely, so returncode, action and message are set on
            	// the parsed object afterwards.
            	result = gson.fromJson(jsonResp, OAuthTokenResponse.class);
                
            	if (result != null) {
            		result.returncode = 1;
            		// A null or empty error counts as success. For example,
            		// {"error":"invalid_grant"} gives action 244, while a reply with only token
            		// fields gives action 234.
            		if (result.error == null || result.error.equalsIgnoreCase("")) {
            			result.action = Constants.ACTION_FETCH_REFRESH_TOKEN;
            			result.message = "OAuth Refresh Token Task is Successful";
            		} else {
            			result.action = Constants.ACTION_FETCH_REFRESH_TOKEN_ERROR;
            			result.message = "OAuth Refresh Token Task Not Successful";
            		}
            	}
            }
        } catch (IOExceptionWithContent e) {
        	// The exception's mContent field becomes the message that the listener receives.
        	Log.w(TAG, e);
            result.returncode = -1;
            result.message = e.mContent;
        } catch (Exception e) {
        	Log.w(TAG, e);
        	result.returncode = -1;
        	// getLocalizedMessage is only a fallback, and by default it returns getMessage, so
        	// message can still end up null.
        	if (e.getMessage() != null) {
    			result.message = e.getMessage();
    		} else {
    			result.message = e.getLocalizedMessage();
    		}
        } finally {
            // Releasing in finally frees the connection whether the request succeeded, failed or
            // threw.
            if (httpPost != null)
                httpPost.releaseConnection();
        }
        return result;
	}

	@Override
	protected void onPostExecute(OAuthTokenResponse result) {
		// The null check and the reset make a second dismissal harmless.
		if (refreshOAuthTokensProcessDialog != null) {
			refreshOAuthTokensProcessDialog.dismiss();
			refreshOAuthTokensProcessDialog = null;
		}
		// Called on the UI thread with whatever doInBackground returned, including failure
		// results.
		listener.onCompleted(result);
	}
}
