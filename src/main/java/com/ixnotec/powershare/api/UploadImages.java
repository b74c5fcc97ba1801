/*
 * Uploads one or more selected images with patient and study fields in a background multipart POST
 * and reports the outcome as a BasicResponse. Each constructor stores the patient data and image
 * list and also writes the persisted MY_REPOSITORY flag at once, on the creating thread.
 * doInBackground adds password or token authorization by the USER_SSO_ENABLED flag, posts to a
 * configured or derived URL, and sets an action code from isMyRepository. onPostExecute passes the
 * result to the listener.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Repository;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads patient images with their study details as a multipart POST request.
 */
public class UploadImages extends AsyncTask<String, String, BasicResponse> {

	private final String TAG = "UploadImages_AsycTask";
	IAsyncTaskListener listener;
	private String [] selectedMultipleBitmapString;
	Repository selectedRepository;
	private String password;
	private String accessToken;
	private String patientFirstName;
	private String patientLastName;
	private String patientDOB;
	private String patientGender;
	private String patientMRN;
	private String patientInstitution;
	private String patientReferringDoctor;
	private String patientBodyPart; 
	private String patientStudyDescription;
	private boolean isMyRepository=false;

	/**
	 * Used for uploads without a chosen repository: selectedRepository stays null and
	 * MY_REPOSITORY is saved as true whatever isMyRepository holds.
	 */
	public UploadImages(IAsyncTaskListener listener,  String firstName,
			String lastName,
			String dob,
			String gender,
			String mrn,
			String institution,
			String referringDoctor,
			String bodyPart, 
			String studyDescription, String[] selectedMultipleBitmapString,boolean isMyRepository)
	{

		this.listener = listener;
		this.isMyRepository=isMyRepository;
		Utils.saveBoolValueForName("MY_REPOSITORY", true);
		patientFirstName=firstName;
		patientLastName=lastName;
		patientDOB=dob;
		patientGender=gender;
		patientMRN=mrn;
		patientInstitution=institution;
		patientReferringDoctor=referringDoctor;
		patientBodyPart=bodyPart;
		patientStudyDescription=studyDescription;
		// selectedMultipleBitmapString must not be null, since its length is read; after the next
		// line the field refers to the caller's own array, so later changes by the caller are seen
		// by the upload.
		this.selectedMultipleBitmapString= new String[selectedMultipleBitmapString.length];
		this.selectedMultipleBitmapString=selectedMultipleBitmapString;

	}
	/**
	 * Used when a target repository is chosen; it is passed on to NetworkUtils.post, and
	 * MY_REPOSITORY is saved as false even if isMyRepository is true.
	 */
	public UploadImages(IAsyncTaskListener listener,  String firstName,
			String lastName,
			String dob,
			String gender,
			String mrn,
			String institution,
			String referringDoctor,
			String bodyPart, 
			String studyDescription, String[] selectedMultipleBitmapString, boolean isMyRepository , Repository selectedRepository )
	{

		this.listener = listener;
		this.selectedRepository =selectedRepository ;
		patientFirstName=firstName;
		patientLastName=lastName;
		patientDOB=dob;
		patientGender=gender;
		patientMRN=mrn;
		patientInstitution=institution;
		patientReferringDoctor=referringDoctor;
		patientBodyPart=bodyPart;
		patientStudyDescription=studyDescription;
		this.selectedMultipleBitmapString= new String[selectedMultipleBitmapString.length];
		this.selectedMultipleBitmapString=selectedMultipleBitmapString;
		this.isMyRepository=isMyRepository;
		Utils.saveBoolValueForName("MY_REPOSITORY", false);

	}

	@Override
	protected BasicResponse doInBackground(String... args) {
		BasicResponse result = new BasicResponse();
		String baseUrl =  PowerShareApplication.getInstance().getCredentials().url;
		String userName = PowerShareApplication.getInstance().getCredentials().userName;
		if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		} else {
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		}
		try {

			String response="";

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			if(!Utils.getBoolForName("USER_SSO_ENABLED", false)){
				if (password != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(userName, password)));

			}else{
				if (accessToken != null)
					headers.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)));
			}


			headers.add(new BasicNameValuePair("Accept", "application/json"));
			headers.add(new BasicNameValuePair("Content-Type", "multipart/form-data"));


			// A non-empty URLConstants.URL_UPLOAD_IMAGES takes precedence; otherwise the stored
			// base URL must exist and is joined with Constants.URL_UPLOAD_IMAGES.
			if(!URLConstants.URL_UPLOAD_IMAGES.equalsIgnoreCase(""))
			{
				response = NetworkUtils.post(URLConstants.URL_UPLOAD_IMAGES, headers, patientFirstName, patientLastName, patientDOB,patientGender,
						patientMRN,patientInstitution,patientReferringDoctor,patientBodyPart,patientStudyDescription,selectedRepository,selectedMultipleBitmapString);

			}
			else {
				if (baseUrl == null) {
					result.returncode = -1;
					result.message = "Invalid URL. Please Log Out";
					return result;
				}

				response = NetworkUtils.post(baseUrl.concat(Constants.URL_UPLOAD_IMAGES), headers, patientFirstName, patientLastName, patientDOB,patientGender,
						patientMRN,patientInstitution,patientReferringDoctor,patientBodyPart,patientStudyDescription,selectedRepository,selectedMultipleBitmapString);
			}

			
			// An empty reply body is success; action becomes 308 when isMyRepository was passed as
			// true and 309 otherwise, so the listener can tell the two cases apart. Any other body
			// gives return code -1.
			if( response.equalsIgnoreCase("")){
						result.returncode = 1;
						result.message = "Successful";
						if(isMyRepository)
						{
							result.action = Constants.ACTION_UPLOAD_IMAGES_MY_REPOSITORY;
						}
						else
						{
							result.action = Constants.ACTION_UPLOAD_IMAGES_OTHER_REPOSITORY;
						}	

			} else{
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}
			
		} catch (Exception e) {
			// Any failure, including a network error, is logged and returned as -1 with the
			// exception message, which may be null.
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();
		}
		return result;
	}
	@Override
	protected void onPostExecute(BasicResponse result) {
		listener.onCompleted(result);
	}

}
