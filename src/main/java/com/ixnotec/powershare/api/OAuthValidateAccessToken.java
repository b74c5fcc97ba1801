/*
 * Checks an OAuth access token against a validation endpoint without blocking the UI. The
 * constructor keeps the listener, token and endpoint, and onPreExecute puts up a progress dialog.
 * doInBackground posts a form-encoded validate-bearer grant carrying the token and maps the JSON
 * reply into an OAuthValidateAccessTokenResponse. onPostExecute clears the dialog and returns that
 * response through onCompleted. A failed request or a thrown exception yields returncode -1, while
 * a parsed reply yields returncode 1 with action 233 when its error field is empty and 243
 * otherwise.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PasscodeFragment;
import com.ixnotec.powershare.model.OAuthValidateAccessTokenResponse;
import com.ixnotec.powershare.network.IOExceptionWithContent;

import java.net.URLEncoder;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class OAuthValidateAccessToken extends AsyncTask<String, String, OAuthValidateAccessTokenResponse> {
	private final String TAG = "OAuthValidateAccessToken";
	String accessToken;
    PasscodeFragment listener;
    ProgressDialog validateOAuthTokensProcessDialog;
    String url;

	public OAuthValidateAccessToken(IAsyncTaskListener listener, String accessToken, String url) {
		super();
		// Only a PasscodeFragment is accepted; passing any other IAsyncTaskListener fails with
		// ClassCastException when the task is constructed.
		this.listener = (PasscodeFragment) listener;
		this.accessToken = accessToken;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is shown on the UI thread before the background work starts and is removed
		// only in onPostExecute.
		validateOAuthTokensProcessDialog = ProgressDialog.show(listener.getActivity(), null, "Validating Access Token");
	}

	@Override
	protected OAuthValidateAccessTokenResponse doInBackground(String... params) {
			// This default result survives only when there is no body or an exception is thrown; a
			// parsed reply replaces it.
			OAuthValidateAccessTokenResponse result = new OAuthValidateAccessTokenResponse();
	        PostMethod httpPost = null;
	        String jsonResp = null;
	        
	        try {
	            //add entity
	            String entitystr = "grant_type=urn:pingidentity.com:oauth2:grant_type:validate_bearer";
	            // Parts are joined with the token URL-encoded, so a token xyz yields a body of the
	            // grant type, then &client_id=<client id>&token=xyz.
	            entitystr = entitystr.concat("&client_id=");
	            entitystr = entitystr.concat(Constants.OAUTH_CLIENT_ID);
	            entitystr = entitystr.concat("&token=");
	            entitystr = entitystr.concat(URLEncoder.encode(accessToken, "UTF-8"));

	            // A fresh client and method are created on each run. The retry handler below is
	            // set not to resend a request whose body was already sent.
	            HttpClient client = new HttpClient();
	            httpPost = new PostMethod(url);
	            
	            // retry up to three times
	            httpPost.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));
	            httpPost.addRequestHeader("Content-Type",  "application/x-www-form-urlencoded");

	            RequestEntity entity = new StringRequestEntity(entitystr, "application/json", "UTF-8");
	            httpPost.setRequestEntity(entity);
	            
	            // The call blocks this background thread. The status is only logged, so an error
	            // status with a JSON body is still parsed and classified by its error field.
	            int statusCode = client.executeMethod(httpPost);
	            Log.d(TAG, "The statuscode is:" + statusCode);

	            // When no body is returned, the default result gets returncode -1 and parsing
	            // below is skipped.
	            byte[] responseBody = httpPost.getResponseBody();
	            if (responseBody != null ) {
	            	jsonResp =  new String(responseBody);
	            	 // The whole reply, including any token details in it, goes to the debug log.
	            	 Log.d(TAG, "The response is :" + jsonResp);
	            } else {
	            	result.returncode = -1;
	        		result.message = "Invalid Request with no Response. Please try again.";
	            }
	            
	            if (jsonResp != null) {
	            	Gson gson = new GsonBuilder().create();
	    			// Parsing replaces the default result, so the codes and message below are
	    			// written onto the parsed object.
	    			result = gson.fromJson(jsonResp, OAuthValidateAccessTokenResponse.class);
	        		
	        		//check the response
	        		if (result != null) {
	        			result.returncode = 1;
	        			// An absent or empty error means the token was accepted. For example,
	        			// {"error":"invalid_grant"} leads to action 243, while a reply without an
	        			// error field leads to action 233.
	        			if (result.error == null || result.error.equalsIgnoreCase("")) {
	        				result.action = Constants.ACTION_VALIDATE_ACCESS_TOKEN;
	        				result.message = "OAuth Validate Token Task is Successful";
	        			} else {
	        				result.action = Constants.ACTION_VALIDATE_ACCESS_TOKEN_ERROR;
	        				result.message = "OAuth Validate Token Task Not Successful";
	        			}
	        		}
	            }
	        } catch (IOExceptionWithContent e) {
	        	// The exception's mContent field is passed on as the listener's message.
	        	Log.w(TAG, e);
	            result.returncode = -1;
	            result.message = e.mContent;
	        } catch (Exception e) {
	        	Log.w(TAG, e);
	        	result.returncode = -1;
	        	// If neither getMessage nor getLocalizedMessage returns text, message is left
	        	// null.
	        	if (e.getMessage() != null) {
	    			result.message = e.getMessage();
	    		} else {
	    			result.message = e.getLocalizedMessage();
	    		}
	        } finally {
	            // The connection is released on every exit path, including after exceptions.
	            if (httpPost != null)
	                httpPost.releaseConnection();
	        }
	        return result;
	}

	@Override
	protected void onPostExecute(OAuthValidateAccessTokenResponse result) {
		// The dialog is dismissed and cleared so it is not dismissed twice.
		if (validateOAuthTokensProcessDialog != null) {
			validateOAuthTokensProcessDialog.dismiss();
			validateOAuthTokensProcessDialog = null;
		}
		// Runs on the UI thread with the success or failure result.
		listener.onCompleted(result);
	}
}
