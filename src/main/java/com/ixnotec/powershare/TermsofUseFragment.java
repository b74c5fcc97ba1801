/*
 * Displays the current terms of use with a Back button. Terms already cached in the application
 * object are shown straight away. When none are cached, a TermsAndConditionsTask fetches them for
 * the signed-in user. onCompleted then caches the reply in the application and fills the same
 * views, so later instances skip the request.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.TermsAndConditionsTask;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Terms;
import com.ixnotec.powershare.model.TermsAndConditionsResponse;

public class TermsofUseFragment extends Fragment implements View.OnClickListener,
		IAsyncTaskListener {

	TextView version;
	TextView revisedDate;
	WebView webView;
	PowerShareActivity mActivity;
	PowerShareApplication mApplication;
	Button backButton;
	Terms loggedInTerms;
	TermsAndConditionsTask termsAndConditionsTask;
	private View contentView;

	public TermsofUseFragment() {
		this(null);
	}

	public TermsofUseFragment(PowerShareActivity activity) {
		this.mActivity = activity;
		this.mApplication = PowerShareApplication.getInstance();
		// Read once here, so an instance built before the cache is filled still requests the
		// terms.
		this.loggedInTerms = mApplication.getTermsAndConditions();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();
		View contentView = inflater.inflate(R.layout.activity_termsof_use,
				container, false);
		version = (TextView) contentView
				.findViewById(R.id.textView_terms_and_conditions_version_value);
		revisedDate = (TextView) contentView
				.findViewById(R.id.textView_terms_and_conditions_revision_date_value);
		webView = (WebView) contentView.findViewById(R.id.web_terms_of_use);
		backButton = (Button) contentView
				.findViewById(R.id.btn_terms_of_use_back);
		backButton.setOnClickListener(this);

		if (loggedInTerms == null) {
			// Get the terms and conditions from the API
			termsAndConditionsTask = new TermsAndConditionsTask(this);
			// The reply comes back through onCompleted, which fills these views and caches the
			// terms.
			termsAndConditionsTask.execute(mApplication.getCredentials().userName);
		} else {
			// Directly Load the Terms and Conditions Into the Controls
			revisedDate.setText(loggedInTerms.releaseDate);
			version.setText(loggedInTerms.version);
			webView.loadData(loggedInTerms.text, "text/html", "UTF-8");
		}
		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_terms_of_use_back:
			if (mActivity != null) {
				// Pops the latest back-stack entry at once, returning to the screen that added
				// this one.
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;
		}

	}

	@Override
	public void onStarted() {

	}

	@Override
	public void onCompleted(Object result) {
		// A null result means no reply was parsed and shows the generic error.
		if (result == null)
			Utils.showErrorDialog(mActivity,
					getString(R.string.error_unexpected));
		else {
			final BasicResponse response = (BasicResponse) result;
			if (response.returncode == 1) {
				// Only action 222 is handled; any other action with code 1 leaves the views empty.
				switch (response.action) {
				case Constants.ACTION_TERMS_AND_CONDITIONS:
					// Caching the terms in the application lets a later instance's constructor
					// find them and skip the request.
					TermsAndConditionsResponse termsAndConditionsResponse = (TermsAndConditionsResponse) response;
					// set the Terms and Conditions in the application
					// object
					mApplication
							.setTermsAndConditions(termsAndConditionsResponse.terms);
					// Load the Terms and Conditions
					revisedDate
							.setText(termsAndConditionsResponse.terms.releaseDate);
					version
							.setText(termsAndConditionsResponse.terms.version);
					webView.loadData(termsAndConditionsResponse.terms.text,
							"text/html", "UTF-8");
					break;
				}

			} else {
				Utils.showErrorDialog(mActivity, response.message);

			}
		}
	}
}
