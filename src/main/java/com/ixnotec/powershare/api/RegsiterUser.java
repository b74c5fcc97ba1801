/*
 * Registers a new user account through an anonymous endpoint. The constructor stores the form
 * fields and uses UserPwd to derive the server root from the entered username. doInBackground
 * builds a JSON body wrapped under userRegistration and POSTs it to /rest/anon/registrations with
 * only a Content-Type header. onPostExecute then gives the BasicResponse to the
 * RegisterUserFragment, and only an empty reply is treated as success.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.RegisterUserFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.UserPwd;
import com.ixnotec.powershare.network.IOExceptionWithContent;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegsiterUser extends AsyncTask<String, String, BasicResponse> {
	private final String TAG = "RegisterUser AsycTask";
	RegisterUserFragment listener;
	private String userFirstName;
	private String userLastName;
	private String userEmail;
	private long userNpID;
	private String userRoleType;
	private String registerPassword;
	private UserPwd validateUserPwd;
	private String url;
	Contact selectedContact;
	
	public RegsiterUser(IAsyncTaskListener listener, String password, String lastName, String firstName, String username, long npid, String roleType) {
		super();
		// The listener must be a RegisterUserFragment; any other type throws ClassCastException
		// here.
		this.listener = (RegisterUserFragment) listener;
		this.registerPassword = password;
		this.userLastName = lastName;
		this.userFirstName = firstName;
		this.userEmail = username;
		this.userRoleType = roleType;
		this.userNpID = npid;
		
		// UserPwd is built once and reused in doInBackground, where it turns the entered username
		// into the value sent as email.
		validateUserPwd = new UserPwd(userEmail, registerPassword);
		// The base URL comes from the entered username, so registration goes to whatever root
		// UserPwd derives from it.
		url = validateUserPwd.getUrlRoot(userEmail);
	}

	@Override
	protected BasicResponse doInBackground(String... params) {
			BasicResponse result = new BasicResponse();
		try {
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type", "application/json"));

			JSONObject registrationKeyvalue = new JSONObject();
			// The NPI id is only sent when physician registration is enabled
			if (Utils.getBoolForName("NEW_REGISTER_USER_PHYSICIAN", false)) {
				// Zero means no id, so the npid key is left out even when the flag is on.
				if (userNpID != 0) {
					registrationKeyvalue.put("npid", userNpID);
				}
			}
			// Each field is added only when it is non-null, so absent values are left out of the
			// JSON rather than sent as null.
			if (userRoleType != null) {
				registrationKeyvalue.put("roleType", userRoleType);
			}
			
			if (userEmail != null) {
				registrationKeyvalue.put("email", validateUserPwd.getUsername(userEmail));
			}
			if (userFirstName != null) {
				registrationKeyvalue.put("firstName", userFirstName);
			}
			if (userLastName != null) {
				registrationKeyvalue.put("lastName", userLastName);
			}
			if (registerPassword != null) {
				registrationKeyvalue.put("password", registerPassword);
			}

			JSONObject registrationKeyName = new JSONObject();
			// accumulate on an empty object acts like put and nests the fields, for example
			// {"userRegistration":{"roleType":"...","email":"...","firstName":"...","lastName":"...","password":"..."}}.
			// Key order may vary.
			registrationKeyName.accumulate("userRegistration", registrationKeyvalue);

			String entity = registrationKeyName.toString();

			// sample response: empty string
			String jsonResp = NetworkUtils.post(url.concat(Constants.URL_REGISTER_USER), headers, entity);
			// Only an empty reply, compared ignoring case, sets returncode 1. Any other reply
			// leaves the result as BasicResponse constructed it.
			if (jsonResp.equalsIgnoreCase("")) {
				result.returncode = 1;
				result.message = "Successful";
			}
		} catch (IOExceptionWithContent e) {
			// The exception's mContent field becomes the message the fragment receives.
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.mContent;
		} catch (Exception e) {
			Log.w(TAG, e);
			result.returncode = -1;
			// getMessage may be null, and then the message is null too.
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(BasicResponse result) {
		// Delivered on the UI thread for both success and failure.
		listener.onCompleted(result);
	}
}
