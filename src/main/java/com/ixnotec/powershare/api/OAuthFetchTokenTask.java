/*
 * Exchanges an OAuth authorization code for tokens by POSTing a form body to the given token URL
 * with Apache Commons HttpClient, then parses the JSON reply into an OAuthTokenResponse. A
 * progress dialog on the LoginFragment's activity is shown before the request and dismissed before
 * the result is delivered to that fragment. A reply carrying a non-empty error field is still
 * parsed and returned, but tagged with a different action code from a successful one.
 */
package com.ixnotec.powershare.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.LoginFragment;
import com.ixnotec.powershare.model.OAuthTokenResponse;
import com.ixnotec.powershare.network.IOExceptionWithContent;

import java.net.URLEncoder;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class OAuthFetchTokenTask extends AsyncTask<String, String, OAuthTokenResponse> {

    private final String TAG = "OAuthFetchTokenTask";
    String authorizationCode;
    LoginFragment listener;
    ProgressDialog fetchOAuthTokensProcessDialog;
    String url;

    public OAuthFetchTokenTask(IAsyncTaskListener listener, String authCode, String url) {
        // The listener is cast to LoginFragment here, so passing any other IAsyncTaskListener
        // throws ClassCastException at construction.
        this.listener = (LoginFragment) listener;
        this.authorizationCode = authCode;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        fetchOAuthTokensProcessDialog = ProgressDialog.show(listener.getActivity(), null,
                "Fetching Access Token");
    }

    @Override
    protected OAuthTokenResponse doInBackground(String... params) {

        OAuthTokenResponse output = new OAuthTokenResponse();

        PostMethod post = null;
        String responseString = null;
        try {
            // Builds grant_type, client_id, code and redirect_uri as one key=value string joined
            // by &, with the authorization code URL-encoded.
            String requestString = "grant_type=authorization_code";
            requestString = requestString.concat("&client_id=").concat("YOUR_CLIENT_ID");
            requestString = requestString.concat("&code=").concat(URLEncoder.encode(authorizationCode, "UTF-8"));
            requestString = requestString.concat("&redirect_uri=").concat(Constants.OAUTH_CALLBACK_URL);

            // registerProtocol changes the static https registration that HttpClient uses
            // process-wide, not only for this request.
            Protocol httpsProtocol = new Protocol("https", (ProtocolSocketFactory) new SSLProtocolSocketFactory(), 443);
            Protocol.registerProtocol("https", httpsProtocol);

            HttpClient client = new HttpClient();

            post = new PostMethod(url);
            // Retries up to three times on recoverable I/O errors, but not once the request has
            // been fully sent.
            post.getParams().setParameter(
                    "http.method.retry-handler",
                    new DefaultHttpMethodRetryHandler(3, false));
            post.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            RequestEntity re = new StringRequestEntity(requestString, "application/json", "UTF-8");
            post.setRequestEntity(re);

            // The status code is only logged; the body is parsed whatever the status, so an error
            // reply is handled through its JSON error field.
            int statusCode = client.executeMethod(post);
            Log.d(TAG, "The statuscode is :" + statusCode);
            byte[] responseBody = post.getResponseBody();
            if (responseBody != null) {
                // new String decodes the body with the platform default charset.
                responseString = new String(responseBody);
            } else {
                output.returncode = -1;
                output.message = "Invalid Request with no Response. Please try again.";
            }

            if (responseString != null) {
                Gson gson = new GsonBuilder().create();
                output = gson.fromJson(responseString, OAuthTokenResponse.class);
                if (output != null) {
                    output.returncode = 1;
                    // returncode is 1 for any parsed reply and the error field picks the action: a
                    // reply such as {"error":"invalid_grant"} gives action 242, while a missing or
                    // empty error gives 232.
                    if (output.error != null
                            && !output.error.equalsIgnoreCase("")
                            ) {
                        output.action = Constants.ACTION_FETCH_OAUTH_TOKENS_ERROR;
                        output.message = "OAuth Fetch Token Task Not Successful";
                    } else {
                        output.action = Constants.ACTION_FETCH_OAUTH_TOKENS;
                        output.message = "OAuth Fetch Token Task is Successful";
                    }
                }
            }
        } catch (IOExceptionWithContent e) {
            Log.w(TAG, e);
            output.returncode = -1;
            output.message = e.mContent;
        } catch (Exception e) {
            Log.w(TAG, e);
            output.returncode = -1;
            if (e.getMessage() != null) {
                output.message = e.getMessage();
            } else {
                output.message = e.getLocalizedMessage();
            }
        } finally {
            // The connection is released on every path, including after an exception.
            if (post != null) {
                post.releaseConnection();
            }
        }

        return output;
    }

    @Override
    protected void onPostExecute(OAuthTokenResponse result) {
        if (fetchOAuthTokensProcessDialog != null) {
            fetchOAuthTokensProcessDialog.dismiss();
            fetchOAuthTokensProcessDialog = null;
        }
        listener.onCompleted(result);
    }
}
