/*
 * Sends an invitation for one contact by POSTing a JSON body and reports a BasicResponse to the
 * invite-contact screen. The body combines a fixed copy privilege, the caller's terms and upload
 * choices, an optional user message and a contact object whose fields depend on the contact's
 * inSmr flag. Authorization follows the USER_SSO_ENABLED flag, and the endpoint comes from
 * URLConstants or the stored server URL plus the invitations suffix. Any non-null reply counts as
 * success; its content is not parsed.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.InviteContactFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.network.IOExceptionWithContent;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InviteContacts extends AsyncTask<String, String, BasicResponse> {

	InviteContactFragment listener;
	Contact selectedContact;
	boolean hipaaCondition;
	boolean uploadCondition;
	private String password;
	private String accessToken;
	private final String TAG = "InviteContacts AsycTask";

	public InviteContacts(IAsyncTaskListener listener, Contact selectedContact, boolean hipaaCondition, boolean uploadCondition) {
		// Cast to InviteContactFragment, so any other listener type throws ClassCastException at
		// construction.
		this.listener = (InviteContactFragment) listener;
		this.selectedContact = selectedContact;
		this.hipaaCondition = hipaaCondition;
		this.uploadCondition = uploadCondition;
	}

	
	protected BasicResponse doInBackground(String... args) {

		BasicResponse result = new BasicResponse();
		
		String username = PowerShareApplication.getInstance()
				.getCredentials().userName;
		String url = PowerShareApplication.getInstance()
				.getCredentials().url;
	
		// get the password or access token here.
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		else
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		try {

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type",
					"application/json"));
			// for basic authentication
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				if(password != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils
									.generateAuthHeader(username, password)));
			} // for oauth
			else {
				if(accessToken != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils
									.generateAuthHeaderUsingAccessToken(accessToken)));
			}
			
			HashMap<String, Object> invitationFields = new HashMap<String, Object>(4);
			// Copy privilege is always false; hipaaCondition becomes agreedToTerms and
			// uploadCondition becomes grantedUploadPrivilege.
			invitationFields.put("grantedCopyPrivilege", false);
			invitationFields.put("agreedToTerms", hipaaCondition);
			invitationFields.put("grantedUploadPrivilege", uploadCondition);
			// args[0] serves as a fallback email address and args[1] as the message; a null
			// message is sent as an empty string.
			if (args != null && args[1] != null)
				invitationFields.put("userMessage", args[1]);
			else
				invitationFields.put("userMessage", "");
			JSONObject invitationKeyvalue = new JSONObject(invitationFields);
			
			JSONObject contactJsonObject = new JSONObject();
			// With inSmr set, only the id identifies the contact; otherwise an email address and
			// type are sent.
			if (selectedContact.inSmr){
				contactJsonObject.put("id", selectedContact.id);
			}
			else {
				// The contact's own email address wins, and args[0] is used only when it is null;
				// if both are null neither email nor type is put.
				if (selectedContact.emailAddress != null) {
					contactJsonObject.put("emailAddress", selectedContact.emailAddress);
					contactJsonObject.put("type", selectedContact.type);
				}
	      		else if(args != null && args[0] != null) {
		      		contactJsonObject.put("emailAddress", args[0]);
		      		contactJsonObject.put("type", selectedContact.type);
	      		}
	      		
		      	// The match ignores case, so a type of "facility" also adds npId; other types send
		      	// no npId.
		      	if(selectedContact.type.equalsIgnoreCase("PHYSICIAN") || selectedContact.type.equalsIgnoreCase("FACILITY"))
		          	contactJsonObject.put("npId", selectedContact.npId);
			}
            invitationKeyvalue.put("contact", contactJsonObject);
            
			// Finally, build the packet to be posted, with invitation as key.
			JSONObject invitationKeyName = new JSONObject();
			// Wraps the body under the invitation key, giving
			// {"invitation":{...,"contact":{...}}}.
			invitationKeyName.accumulate("invitation", invitationKeyvalue);
			String params = invitationKeyName.toString();

			String resultJSon = null;
			if (!URLConstants.URL_INVITE_CONTACTS.equalsIgnoreCase("")) {
				resultJSon = NetworkUtils.post(URLConstants.URL_INVITE_CONTACTS, headers, params);
			} else {
				if (url != null)
					resultJSon = NetworkUtils.post(url.concat(Constants.URL_INVITE_CONTACTS), headers, params);
				else {
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
			}
			// Success is judged only by the reply being non-null.
			if (resultJSon != null) {
					result.returncode = 1;
					result.message = "Successful";				
			} else {
				result.returncode = -1;
				result.message = "The contact was not added due to technical error.Please try again.";
			}

		} catch (IOExceptionWithContent e) {
			// The server's reply text in mContent becomes the user-facing message.
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.mContent;
			
		}
		catch(Exception e)
		{
			// Every other failure gets a fixed message; the exception detail goes only to the log.
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = "The contact was not added due to technical error. Please try again."; 
		}

		return result;
	}

	protected void onPostExecute(BasicResponse result) {
		listener.onCompleted(result);
	}

}
