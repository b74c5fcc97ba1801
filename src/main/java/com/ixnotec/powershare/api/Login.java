/*
 * Validates credentials by issuing a GET to the server's /rest endpoint and parsing the JSON reply
 * into a LoginResponse for an IAsyncTaskListener. With USER_SSO_ENABLED off, the user name and
 * password come from execute's params; with it on, the access token passed to the second
 * constructor is used instead. Failures are folded into the same response with returncode -1, and
 * some of them update the stored BAD CREDENTIALS flag.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.LoginResponse;
import com.ixnotec.powershare.model.UserPwd;
import com.ixnotec.powershare.network.IOExceptionWithContent;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login extends AsyncTask<String, String, LoginResponse> {
    private final String TAG = "Login_AsycTask";
    IAsyncTaskListener listener;
    String url;
    UserPwd validateUserPwd;
    private String username;
    private String password;
    String accessToken;

    public Login(IAsyncTaskListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    /**
     * Constructor for the SSO path; with the other constructor accessToken stays null and no
     * Authorization header is sent when SSO is on.
     */
    public Login(IAsyncTaskListener listener, String url, String accessToken) {
        this.listener = listener;
        this.url = url;
        this.accessToken = accessToken;
    }

    @Override
    protected LoginResponse doInBackground(String... params) {
        LoginResponse output = new LoginResponse();


        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
            // params[0] and params[1] are read only when SSO is off, so in that mode execute needs
            // at least two strings.
            username = params[0];
            password = params[1];
            if (username != null && password != null) {
                validateUserPwd = new UserPwd(username, password);
            }
        } else {
            validateUserPwd = null;
        }
        try {
            List<NameValuePair> headers = new ArrayList<NameValuePair>();
            headers.add(new BasicNameValuePair("Content-Type",
                    "application/json"));
            if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                if (password != null) {
                    headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(validateUserPwd.getUsername(username), password)));
                }
            } else {
                if (accessToken != null) {
                    headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
                }
            }

            // trigger GET request to rest endpoint, which validates the provided user/password combination
            String response = NetworkUtils.get(url.concat("/rest"), headers, null);

            // transform received json data into java object
            Gson gson = new GsonBuilder().create();
            output = gson.fromJson(response, LoginResponse.class);


            // Success fields are set only on a non-null parse; Gson returns null for a null
            // response, and that null is what reaches the listener.
            if (output != null) {
                output.returncode = 1;
                output.action = Constants.ACTION_LOGIN;
                output.message = "Login Successful";
            }
        } catch (IllegalStateException e) {
            // Any IllegalStateException from the request or the parsing is reported as a wrong
            // user name or password and sets BAD CREDENTIALS.
            output.returncode = -1;
            Utils.saveBoolValueForName("BAD CREDENTIALS", true);
            output.message = "Incorrect username or password. Please try again";
        } catch (IOExceptionWithContent e) {
            output.returncode = -1;
            output.message = e.getMessage();

            // The error body decides the flag: "Bad credentials" sets it true, "Password Expired"
            // clears it, and anything else leaves it as it was.
            if (e.mContent.contains("Bad credentials")) {
                Utils.saveBoolValueForName("BAD CREDENTIALS", true);
            } else if (e.mContent.contains("Password Expired")) {
                Utils.saveBoolValueForName("BAD CREDENTIALS", false);

            }
        } catch (Exception e) {
            Log.wtf(TAG, e.toString());
            output.returncode = -1;
            output.message = e.getMessage();
        }
        return output;

    }

    @Override
    protected void onPostExecute(LoginResponse result) {
        listener.onCompleted(result);
    }

}
