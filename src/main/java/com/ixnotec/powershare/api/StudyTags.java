/*
 * Fetches the tags of a study from a URL fixed at construction and returns them to whichever of
 * two fragment types created the task. doInBackground ignores its execute arguments. It
 * authenticates with either the password or the SSO token, GETs studyTagsUrl and parses the body
 * into a StudyTagResponse tagged with action 301. onPostExecute picks the callback by checking
 * which listener field is non-null.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.SelectContactsShareImageFragment;
import com.ixnotec.powershare.SelectImagesFragment;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.StudyTagResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StudyTags extends AsyncTask<String, String, StudyTagResponse> {

	private final String TAG = "StudyTags_AsycTask";
	SelectImagesFragment listener;
	SelectContactsShareImageFragment selectContactsListener;
	String studyTagsUrl;
	private String password;
	private String accessToken;

	/**
	 * listener is nulled explicitly so that onPostExecute sends the result to
	 * selectContactsListener.
	 */
	public StudyTags(SelectContactsShareImageFragment listener,
			String studyTagsUrl) {
		this.selectContactsListener = listener;
		this.listener = null;
		this.studyTagsUrl = studyTagsUrl;
	}

	/**
	 * selectContactsListener is left at its default of null, and this listener takes priority in
	 * onPostExecute.
	 */
	public StudyTags(SelectImagesFragment listener, String studyTagsUrl) {

		this.listener = listener;
		this.studyTagsUrl = studyTagsUrl;

	}

	/**
	 * No progress dialog is shown for this request.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected StudyTagResponse doInBackground(String... params) {
		StudyTagResponse result = new StudyTagResponse();
		String username = PowerShareApplication.getInstance()
				.getCredentials().userName;
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
			password = PowerShareApplication.getInstance()
					.getCredentials().passWord;
		else
			accessToken = PowerShareApplication.getInstance()
					.getCredentials().accessToken;
		try {
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type",
					"application/json"));
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {

				if (password != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,
							NetworkUtils
									.generateAuthHeader(username, password)));

			} else {

				if (accessToken != null)
					headers.add(new BasicNameValuePair(
							Constants.HEADER_AUTHORIZATION_KEY,
							NetworkUtils
									.generateAuthHeaderUsingAccessToken(accessToken)));
			}

			// studyTagsUrl is used exactly as given, so it must already be a complete address.
			String jsonResult = NetworkUtils.get(studyTagsUrl, headers, null);
			if (jsonResult != null && jsonResult.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				result = gson.fromJson(jsonResult, StudyTagResponse.class);
				// Gson builds a new response object, so the status fields are set only after
				// parsing.
				result.returncode = 1;
				result.action = Constants.ACTION_GET_STUDY_TAGS;
				result.message = "Successful";
			} else {
				result.returncode = -1;

				result.message = "Invalid Response.Please try again.";
			}
		} catch (Exception e) {
			// Parse and network failures both come back as returncode -1 with the exception's
			// message.
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(StudyTagResponse tagResponse) {

		// The SelectImagesFragment listener is checked first, and the contacts listener is only
		// the fallback.
		if (listener != null) {
			listener.onCompleted(tagResponse);
		} else {
			selectContactsListener.onCompleted(tagResponse);
		}
	}
}
