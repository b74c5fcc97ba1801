/*
 * Shares a set of studies with one contact or group by POSTing a JSON body built from the
 * contact's id, a copy permission flag and the study IDs, then reports an ImagesSharedResponse to
 * a review-details screen. doInBackground picks Basic or token authorization from the
 * USER_SSO_ENABLED flag, sends to the URLConstants endpoint or the stored server URL plus the
 * shares suffix, and maps the reply and each kind of failure to returncode and message.
 * onPostExecute delivers the result on the UI thread.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.ReviewDetailsFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.ImagesSharedResponse;
import com.ixnotec.powershare.model.ShareToken;
import com.ixnotec.powershare.network.IOExceptionWithContent;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesShared extends AsyncTask<String, String, ImagesSharedResponse> {

	ReviewDetailsFragment listener;
	Contact selectedContact;
	/**
	 * Study IDs sent in the "studies" array; the loop reads its length, so it has to be non-null.
	 */
	private int[] selectedImagesStudyIDArray;
	boolean copyCondition;
	private String password;
	private String accessToken;
	private final String TAG = "ImagesShared_AsycTask";

	public ImagesShared(IAsyncTaskListener listener, Contact selectedContact, boolean copyCondition, int[] selectedImagesStudyIDArray) {
		// Cast to ReviewDetailsFragment, so any other listener type throws ClassCastException at
		// construction.
		this.listener = (ReviewDetailsFragment) listener;
		this.selectedContact = selectedContact;
		this.copyCondition = copyCondition;
		this.selectedImagesStudyIDArray = selectedImagesStudyIDArray;
	}

	
	protected ImagesSharedResponse doInBackground(String... args) {

		ImagesSharedResponse result = new ImagesSharedResponse();
		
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
			// The body is sent with this custom JSON media type rather than plain
			// application/json.
			headers.add(new BasicNameValuePair("Content-Type",
					"application/vnd.accelarad.imageshare+json"));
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
			
			HashMap<String, Object> imageShareFields = new HashMap<String, Object>(4);
			// The stored SETTING_IS_SELECTED_CONTACT_TYPE_GROUP flag decides whether the contact's
			// id goes under groupId or accountId; only one of the two keys is ever put.
			if(Utils.getBoolForName("SETTING_IS_SELECTED_CONTACT_TYPE_GROUP", false))
				imageShareFields.put("groupId", selectedContact.id);
			else
			imageShareFields.put("accountId", selectedContact.id);
			imageShareFields.put("allowCopy", copyCondition);
			JSONObject imageSharedKeyvalue = new JSONObject(imageShareFields);
			
			JSONArray studyIDJsonArray = new JSONArray(); 
            // Each ID becomes its own object, so IDs {11, 12} yield
            // [{"studyId":11},{"studyId":12}].
            for (int i = 0; i < selectedImagesStudyIDArray.length; i++) {
            	JSONObject studyIDJsonObject = new JSONObject();
            	studyIDJsonObject.put("studyId", selectedImagesStudyIDArray[i]);
            	studyIDJsonArray.put(i, studyIDJsonObject);
            }
            imageSharedKeyvalue.put("studies", studyIDJsonArray);
            
			// Finally, build the packet to be posted, with imageShare as key.
			JSONObject imageSharedKeyName = new JSONObject();
			// On a fresh empty object accumulate stores the value directly, as put would; for
			// contact id 7 with copy allowed the body is
			// {"imageShare":{"accountId":7,"allowCopy":true,"studies":[...]}}, with key order not
			// guaranteed.
			imageSharedKeyName.accumulate("imageShare", imageSharedKeyvalue);
			String params = imageSharedKeyName.toString();

			String resultJSon = null;
			if (!URLConstants.URL_IMAGES_SHARED.equalsIgnoreCase("")) {
				resultJSon = NetworkUtils.post(URLConstants.URL_IMAGES_SHARED, headers, params);
			} else {
				if (url != null)
					resultJSon = NetworkUtils.post(url.concat(Constants.URL_IMAGES_SHARED), headers, params);
				else {
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}
			}
			if (resultJSon != null && resultJSon.trim().length() > 0) {
				// A reply whose shareToken is an empty string is matched by exact text, ignoring
				// case, and answered with an empty ShareToken instead of being parsed; any other
				// reply is parsed by Gson into a new response object.
				if(resultJSon.equalsIgnoreCase("{\"shareToken\":\"\"}"))
				{
					result.shareToken = new ShareToken();
					result.returncode = 1;
					result.message = "Successful";
				}
				else
				{
					Gson gson = new GsonBuilder().create();
					result = gson.fromJson(resultJSon, ImagesSharedResponse.class);
					result.returncode = 1;
					result.message = "Successful";
				}
				
			} else {
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}

		} catch (IOExceptionWithContent e) {
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.mContent;
			
		}
		catch (IllegalStateException exception) {
			// An IllegalStateException is reported as an already-shared image, not with its own
			// message.
			Log.w(TAG, exception);
			result.returncode = -1;
			result.message = "Image already has been shared";
		}
		catch(Exception e)
		{
			// Any other failure passes on the exception's message.
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();	
		}

		return result;
	}

	protected void onPostExecute(ImagesSharedResponse result) {
		listener.onCompleted(result);
	}

}
