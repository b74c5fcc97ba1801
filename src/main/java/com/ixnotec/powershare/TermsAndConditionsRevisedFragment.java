/*
 * Shows revised terms of use after login and handles the answer. Disagree clears the application's
 * credentials and session objects, resets three saved flags and replaces the container with the
 * login screen. Agree opens a confirmation dialog, and its callback sends the acceptance request.
 * That reply reaches onCompleted, which refreshes entry-point links, records whether an upload URL
 * exists, then either requests the user profile, asks for a passcode or opens the main activity.
 * The profile reply returns through the same onCompleted under another action code and ends with
 * the same passcode-or-main-activity step.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.TermsAndConditionsAcceptedTask;
import com.ixnotec.powershare.api.UserProfileTask;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Terms;
import com.ixnotec.powershare.model.UserProfileResponse;

/**
 * One object acts as view click listener, dialog button listener and async task listener, so each
 * onClick overload serves a different source.
 */
public class TermsAndConditionsRevisedFragment extends Fragment implements
		IAsyncTaskListener, View.OnClickListener, DialogInterface.OnClickListener {

	TextView version;
	TextView revisedDate;
	WebView webView;
	LoginActivity mActivity;
	Terms loggedInTerms;
	PowerShareApplication mApplication;
	Button agreeButton;
	Button disagreeButton;
	TermsAndConditionsAcceptedTask termsAndConditionsAcceptedTask;
	/**
	 * Both URLs are set only when the entry-point list is non-empty; otherwise they keep earlier
	 * values, null on first use.
	 */
	String uploadImageURL;
	String userProfileURL;
	UserProfileTask userProfileTask;

	/**
	 * The terms to display are handed in by the login flow rather than fetched here.
	 */
	public TermsAndConditionsRevisedFragment(LoginActivity activity,
			Terms terms) {
		this.mActivity = activity;
		this.loggedInTerms = terms;
		this.mApplication = PowerShareApplication.getInstance();
	}

	public TermsAndConditionsRevisedFragment() {
		this(null, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("loggedInTerms", loggedInTerms);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (LoginActivity) getActivity();
		if (savedInstanceState != null) {
			loggedInTerms = (Terms) savedInstanceState.getSerializable("loggedInTerms");
		}

		View contentView = inflater.inflate(
				R.layout.fragment_terms_and_conditions, container, false);
		version = (TextView) contentView
				.findViewById(R.id.textView_revised_terms_and_conditions_version_value);
		revisedDate = (TextView) contentView
				.findViewById(R.id.textView_revised_terms_and_conditions_revision_date_value);
		webView = (WebView) contentView
				.findViewById(R.id.web_revised_terms_of_use);
		agreeButton = (Button) contentView
				.findViewById(R.id.btn_agree_terms_and_conditions);
		disagreeButton = (Button) contentView
				.findViewById(R.id.btn_disagree_terms_and_conditions);

		revisedDate.setText(loggedInTerms.releaseDate);
		version.setText(loggedInTerms.version);
		// loadData renders the terms text as HTML inside the WebView.
		webView.loadData(loggedInTerms.text, "text/html", "UTF-8");

		agreeButton.setOnClickListener(this);
		disagreeButton.setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_disagree_terms_and_conditions:
			if (mActivity != null) {
				// de-initialize the PowerShare Application
				mApplication.setCredentials(null);
				if (mApplication.getTermsAndConditions() != null)
					mApplication.setTermsAndConditions(null);
				if (mApplication.getUserDetails() != null)
					mApplication.setUserDetails(null);
				if (mApplication.getPasscode() != null)
					mApplication.setPasscode(null);
				if (mApplication.getUserSsoDetails() != null)
					mApplication.setUserSsoDetails(null);
				if (mApplication.getUserAuthCodeDetails() != null)
					mApplication.setAuthCode(null);
				if (mApplication.getTokens() != null)
					mApplication.setUserTokenDetails(null);
				mApplication.setEntryPointLinks(null);
				// Reset so a later launch does not assume SSO, accepted terms or an upload URL.
				Utils.saveBoolValueForName(
						"USER_SSO_ENABLED",
						false);
				Utils.saveBoolValueForName(
						"TERMS_AND_CONDITIONS",
						false);
				Utils.saveBoolValueForName(
						"UPLOAD_IMAGES_URL_PRESENT",
						false);
				// go back to the login screen
				Fragment fragment = new LoginFragment(mActivity);
				FragmentManager fm = mActivity.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.login_activity_container, fragment);
				// No addToBackStack, so Back from the login screen cannot return to these terms.
				ft.commit();
			}
			break;
		case R.id.btn_agree_terms_and_conditions:
			// This fragment is the dialog listener, so the acceptance request is sent only from
			// onClick(DialogInterface, int).
			Utils.showCustomizedConfirmView(
					mActivity,
					getString(R.string.title_activity_termsof_use),
					getString(R.string.terms_and_conditions_confirmation),
					getString(R.string.agree), this);
			break;
		default:
			break;
		}

	}

	@Override
	public void onStarted() {

	}

	@Override
	public void onCompleted(Object result) {
		if (result == null)
			Utils.showErrorDialog(mActivity,
					getString(R.string.error_unexpected));
		else {
			final BasicResponse response = (BasicResponse) result;
			// A non-1 return code shows the reply's message; code 1 with an action not listed
			// below does nothing.
			if (response.returncode == 1) {
				switch (response.action) {
				case Constants.ACTION_TERMS_AND_CONDITIONS_ACCEPT:
					// Stored links are processed before the static entryPointArrayList is read, so
					// the URLs are parsed from that list.
					if (mApplication.getEntryPointLinks() != null)
						mApplication.processEntryPointLinks(mApplication
								.getEntryPointLinks());
					if (PowerShareApplication.entryPointArrayList != null
							&& PowerShareApplication.entryPointArrayList.size() != 0) {
						userProfileURL = mApplication
								.parseUserProfile(PowerShareApplication.entryPointArrayList);
						uploadImageURL = mApplication.parseUploadImagesURL();
					}
					// Saved as a flag so other screens can tell whether uploading is available.
					if (uploadImageURL != null)
						Utils.saveBoolValueForName(
								"UPLOAD_IMAGES_URL_PRESENT",
								true);
					else
						Utils.saveBoolValueForName(
								"UPLOAD_IMAGES_URL_PRESENT",
								false);

					if (mApplication.getUserDetails() != null) {
						// Compared ignoring case, so "physician" or "Physician" also sets the flag
						// true.
						if (mApplication.getUserDetails().userType
								.equalsIgnoreCase("PHYSICIAN"))
							Utils.saveBoolValueForName(
									"LOGGED_IN_USER_PHYSICIAN",
									true);
						else
							Utils.saveBoolValueForName(
									"LOGGED_IN_USER_PHYSICIAN",
									false);
						// Without a stored passcode the user must set one first; otherwise the
						// main activity opens at once.
						if (mApplication.getPasscode() == null) {
							Fragment fragment = new SetPasscodeFragment();
							FragmentManager fm = mActivity
									.getFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.login_activity_container, fragment);
							ft.commit();
						} else {
							// There is no need to set the Passcode
							this.startNextActivity();
						}
					} else {
						/*
						 * If the user did not exist in the application Try to
						 * hit the user profile first
						 */
						if (userProfileURL != null) {
							// If userProfileURL is null, no request is made and this screen stays
							// as it is. The profile request runs on the serial executor, and its
							// reply arrives back in onCompleted.
							userProfileTask = new UserProfileTask(this,
									userProfileURL);
							userProfileTask
									.executeOnExecutor(
											AsyncTask.SERIAL_EXECUTOR,
											new String[] { mApplication
													.getCredentials().userName });

						}
					}
					break;
				case Constants.ACTION_USER_PROFILE:
					// This branch casts the reply to UserProfileResponse and stores its user,
					// which the passcode step below relies on.
					UserProfileResponse userProfileResponse = (UserProfileResponse) response;
					// set the user information in application object
					mApplication.setUserDetails(userProfileResponse.user);

					if (userProfileResponse.user.userType
							.equalsIgnoreCase("PHYSICIAN"))
						Utils.saveBoolValueForName(
								"LOGGED_IN_USER_PHYSICIAN",
								true);
					else
						Utils.saveBoolValueForName(
								"LOGGED_IN_USER_PHYSICIAN",
								false);
					if (mApplication.getPasscode() == null) {
						Fragment fragment = new SetPasscodeFragment();
						FragmentManager fm = mActivity
								.getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.login_activity_container, fragment);
						ft.commit();
					} else {
						// There is no need to set the Passcode
						this.startNextActivity();
					}
					break;
				}

			} else {
				Utils.showErrorDialog(mActivity, response.message);

			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_NEGATIVE == which) {
			// User accepted the terms and conditions
			dialog.dismiss();
			termsAndConditionsAcceptedTask = new TermsAndConditionsAcceptedTask(
					this);
			// The serial executor runs this request after any earlier task queued there, one at a
			// time.
			termsAndConditionsAcceptedTask.executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, new String[] { mApplication
							.getCredentials().userName });
		}
	}

	public void startNextActivity() {
		// Finishing the login activity keeps Back in the main activity from returning to the terms
		// or login screens.
		startActivity(new Intent(getActivity(), PowerShareActivity.class));
		getActivity().finish();
	}

}
