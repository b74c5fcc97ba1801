/*
 * Sends an image request for a patient to a chosen contact. The constructor stores the endpoint,
 * the contact and the patient fields, and doInBackground adds basic or bearer authorization
 * depending on the USER_SSO_ENABLED flag. It then builds a JSON imageRequest from the patient
 * details, fixed values for the remaining request fields and the contact, and POSTs it.
 * onPostExecute hands the BasicResponse to the RequestImageFragmentScreenTwo, and any non-null
 * reply counts as success without its body being read.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.RequestImageFragmentScreenTwo;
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

public class RequestImages extends AsyncTask<String, String, BasicResponse> {
	private final String TAG = "Request_Images_AsycTask";
	RequestImageFragmentScreenTwo listener;
	Contact selectedContact;
	private String password;
	private String accessToken;
	String url;
	String requestPatientFirstName;
	String requestPatientLastName;
	String requestPatientDOB;
	String requestPatientGender;
	
	public RequestImages(IAsyncTaskListener listener, Contact selectedContact, String url, String requestFirstName, String requestLastName, String requestDOB, String requestGender) {
		super();
		// Only a RequestImageFragmentScreenTwo may be passed; any other listener type throws
		// ClassCastException here.
		this.listener = (RequestImageFragmentScreenTwo) listener;
		this.selectedContact = selectedContact;
		// url is the full endpoint, and it is posted to as given, with no path appended.
		this.url = url;
		this.requestPatientFirstName = requestFirstName;
		this.requestPatientLastName = requestLastName;
		this.requestPatientDOB = requestDOB;
		this.requestPatientGender = requestGender;
	}

	@Override
	protected BasicResponse doInBackground(String... params) {
			BasicResponse result = new BasicResponse();
			String username = PowerShareApplication.getInstance().getCredentials().userName;
			
			// The flag defaults to false, so the password is read unless SSO is switched on; only
			// the matching credential is loaded.
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				password = PowerShareApplication.getInstance().getCredentials().passWord;
			}
			else {
				accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
			}
			
		try {
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type", "application/json"));
			// With no stored credential, no Authorization header is added and the request goes out
			// with only a Content-Type header.
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				if (password != null) {
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(username, password)));
				}
			}
			else {
				if (accessToken != null) {
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
				}
			}

			// At most seventeen keys go into this map, and gender is the only one that can be
			// missing.
			HashMap<String, Object> imageRequestFields = new HashMap<String, Object>(17);
			imageRequestFields.put("firstName", requestPatientFirstName); //TODO: really firstName from imageRequest object & not the contact?
			imageRequestFields.put("lastName", requestPatientLastName); //TODO: really lastName from imageRequest object & not the contact? 
			// requestPatientGender must be non-null because equalsIgnoreCase is called on it.
			// Male, Female and Other in any case map to M, F and O, and any other value leaves
			// gender out.
			if (requestPatientGender.equalsIgnoreCase("Male")) {
				imageRequestFields.put("gender", "M");
			} else if (requestPatientGender.equalsIgnoreCase("Female")) {
				imageRequestFields.put("gender", "F");
			} else if (requestPatientGender.equalsIgnoreCase("Other")) {
				imageRequestFields.put("gender", "O");
			}
			imageRequestFields.put("dateOfBirth", requestPatientDOB);
			imageRequestFields.put("streetAddressOne", ""); //TODO: really AddressOne from imageRequest object? 
			imageRequestFields.put("streetAddressTwo", ""); //TODO: really AddressTwo from imageRequest object?
			imageRequestFields.put("city", ""); //TODO: really city from imageRequest object?
			imageRequestFields.put("state", ""); //TODO: really state from imageRequest object?
			imageRequestFields.put("zip", "");
			imageRequestFields.put("phone", "");
			// agreedToTerms is always true. The address, phone, study and physician fields are
			// sent as empty strings or fixed values rather than taken from the inputs.
			imageRequestFields.put("agreedToTerms", true);
			imageRequestFields.put("modality", "");
			imageRequestFields.put("physicianName", "");
			imageRequestFields.put("bodyPart", "");
			imageRequestFields.put("studyDescription", "");
			imageRequestFields.put("dateOfStudy", "09/18/2014");
			imageRequestFields.put("comments", "???");

			// Turning the map into a JSONObject lets the contact object be nested into it next.
			JSONObject requestImagesvalue = new JSONObject(imageRequestFields);

			// selectedContact must be non-null. JSONObject.put with a null object value removes
			// the key, so any null contact field is left out.
			JSONObject contactJson = new JSONObject();
			contactJson.put("accountName", selectedContact.accountName);
			contactJson.put("address", selectedContact.address);
			contactJson.put("dbaName", selectedContact.dbaNme);
			contactJson.put("description", selectedContact.description);
			contactJson.put("id", selectedContact.id);
			contactJson.put("inNetwork", selectedContact.inNetwork);
			contactJson.put("inSmr", selectedContact.inSmr);
			contactJson.put("npiName", selectedContact.npiName);
			contactJson.put("pending", selectedContact.pending);
			contactJson.put("type", selectedContact.type);

			requestImagesvalue.put("contact", contactJson);

			JSONObject requestImagesName = new JSONObject();
			// The final body has the shape
			// {"imageRequest":{"firstName":...,"gender":"M",...,"contact":{"id":...,"type":...}}}.
			requestImagesName.accumulate("imageRequest", requestImagesvalue);

			String entity = requestImagesName.toString();

			String jsonResp = NetworkUtils.post(url, headers, entity);
			// Any non-null reply sets success and its content is ignored. A null reply leaves the
			// result as it was constructed.
			if (jsonResp != null) {
					result.returncode = 1;
					result.message = "Successful";
			}
		} catch (IOExceptionWithContent e) {
			Log.w(TAG, e);
			result.returncode = -1;
			// The exception's mContent field is passed through as the user-facing message.
			result.message = e.mContent;
		} catch (Exception e) {
			Log.w(TAG, e);
			result.returncode = -1;
			// getMessage may be null, which leaves the message null.
			result.message = e.getMessage();
		}

		return result;
	}

	@Override
	protected void onPostExecute(BasicResponse result) {
		// Called on the UI thread with the outcome, whether it is a success or a failure.
		listener.onCompleted(result);
	}
}
