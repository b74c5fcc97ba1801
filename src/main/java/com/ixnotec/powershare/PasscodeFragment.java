/*
 * Unlock screen that checks a typed passcode against the one held by the application instance and,
 * on a match, chains background tasks before opening the main activity. A full-length entry or an
 * IME next/enter action calls handleUnlock. For non-SSO users it checks terms acceptance at once,
 * while for SSO users it first validates the access token and refreshes it when that is rejected.
 * Each task reports to onCompleted, which dispatches on the response's action code. Three wrong
 * entries, a token error or a confirmed logout all reach doSignout.
 */
package com.ixnotec.powershare;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.OAuthRefreshTokenTask;
import com.ixnotec.powershare.api.OAuthValidateAccessToken;
import com.ixnotec.powershare.api.TermsAndConditionsAcceptedTask;
import com.ixnotec.powershare.api.TermsAndConditionsHasAcceptedTask;
import com.ixnotec.powershare.api.TermsAndConditionsTask;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.model.EndPoint;
import com.ixnotec.powershare.model.OAuthTokenResponse;
import com.ixnotec.powershare.model.OAuthValidateAccessTokenResponse;
import com.ixnotec.powershare.model.TermsAndConditionsHasAcceptedResponse;
import com.ixnotec.powershare.model.TermsAndConditionsResponse;
import com.ixnotec.powershare.model.UserPwd;

/**
 * The fragment is its own listener for text, editor actions, task results, the logout button and
 * the confirmation dialog, so the two onClick overloads are told apart only by parameter type.
 */
public class PasscodeFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener, IAsyncTaskListener,
		View.OnClickListener, DialogInterface.OnClickListener {

	private static final String TAG = "PasscodeFragment";

	private EditText mEditPasscode = null;
	private Button btnLogout = null;
	private LoginActivity mActivity = null;
	private int mPasscodeLen = 0;
	/**
	 * Static, so the count is shared by every instance of this fragment; it is reset to 0 each
	 * time a view is created and after a correct entry.
	 */
	private static int wrongPasscodeTries = 0;
	private String accessToken = null;
	private String refreshToken = null;
	/**
	 * Filled in handleUnlock from the SSO endpoint whose rel matches "OAuth Token Endpoint"; while
	 * it is null, neither token validation nor token refresh is started.
	 */
	private String oAuthTokenEndPoint = null;
	private String usernameEmail = null;
	
	// The public instance of powershare application
	public PowerShareApplication mApplication = null;

	public PasscodeFragment() {
		this(null);
	}

	/**
	 * The hosting login activity, used for window, dialog and fragment-manager access, is taken
	 * again from the framework when the view is created.
	 */
	public PasscodeFragment(LoginActivity activity) {
		this.mActivity = activity;
		mApplication = PowerShareApplication.getInstance();
	}

	/**
	 * Each task field holds the most recently started task of its kind; onCompleted overwrites
	 * termsAndConditionsHasAcceptedTask whenever it starts a new check.
	 */
	OAuthValidateAccessToken oAuthValidateTokenTask;
	OAuthRefreshTokenTask oAuthRefreshTokenTask;
	
	TermsAndConditionsHasAcceptedTask termsAndConditionsHasAcceptedTask;
	TermsAndConditionsTask termsAndConditionsTask;
	TermsAndConditionsAcceptedTask termsAndConditionsAcceptedTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (LoginActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_passcode, container,
				false);
		// Expected digit count: afterTextChanged runs the check only when the field holds exactly
		// this many characters, so with a value of 4 the fourth digit triggers the unlock attempt.
		this.mPasscodeLen = getActivity().getResources().getInteger(
				R.integer.passcode_length);
		mEditPasscode = (EditText) view.findViewById(R.id.unlock_passcode);
		btnLogout = (Button) view
				.findViewById(R.id.button_logout_passcode_screen);
		mEditPasscode.addTextChangedListener(this);
		mEditPasscode.setOnEditorActionListener(this);
		mEditPasscode.setRawInputType(Configuration.KEYBOARD_12KEY);
		btnLogout.setOnClickListener(this);
		mEditPasscode.setHint(R.string.enter_passcode);

		mEditPasscode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Forces the soft keyboard to stay visible whenever the passcode field gains focus.
		mEditPasscode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mActivity
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		// A fresh screen starts with a clean wrong-try count even though the counter is static.
		wrongPasscodeTries = 0;
		Utils.showKeyboard(mEditPasscode);
		return view;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// A wrong entry clears the field, which calls this watcher again at length 0; that is
		// below the passcode length, so clearing does not trigger another check.
		if (mEditPasscode.getText().length() == mPasscodeLen)
			handleUnlock();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * detect entered passcode is correct or not
	 */
	private void handleUnlock() {
		String passcode = PowerShareApplication.getInstance().getPasscode();
		// A compareTo result of 0 means an exact, case-sensitive match with the stored passcode.
		if (passcode.compareTo(mEditPasscode.getText().toString()) == 0) {
			
			wrongPasscodeTries = 0;
			PowerShareApplication.getInstance().setLoggedIn(true);
			Utils.hideKeyboard(mEditPasscode);
			
			if (mApplication.getEntryPointLinks() != null) {
				mApplication.processEntryPointLinks(mApplication
						.getEntryPointLinks());
			} 
			if (mApplication.getUserSsoDetails() != null) {
				// Every SSO endpoint is scanned; if several carry the matching rel, the last one
				// wins.
				for (int i = 0; i < mApplication.getUserSsoDetails().endPoints.endPoint
						.size(); i++) {
					EndPoint endPoint = mApplication.getUserSsoDetails().endPoints.endPoint
							.get(i);
					if (endPoint.rel.equalsIgnoreCase("OAuth Token Endpoint")) {
						oAuthTokenEndPoint = endPoint.href;
					}
				}
				// Only a true ssoEnabled writes the flag; when SSO details exist but ssoEnabled is
				// false, whatever value was saved before is left in place.
				if (mApplication.getUserSsoDetails().ssoEnabled) {
					Utils.saveBoolValueForName("USER_SSO_ENABLED", true);
				}
			} else {
				Utils.saveBoolValueForName("USER_SSO_ENABLED", false);
			}

			// The saved flag, not the in-memory details, picks the path. Non-SSO users go straight
			// to the terms-acceptance check. SSO users validate their token first and reach the
			// same check through action 233 in onCompleted.
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				termsAndConditionsHasAcceptedTask = new TermsAndConditionsHasAcceptedTask(this);
				termsAndConditionsHasAcceptedTask.execute(mApplication
						.getCredentials().userName);
			} else {
				if (mApplication.getTokens() != null) {
					accessToken = mApplication.getTokens().access_token;
				}

				// If the endpoint or the token is missing, no task starts, so onCompleted never
				// runs for this unlock.
				if (oAuthTokenEndPoint != null && accessToken != null) {
					oAuthValidateTokenTask = new OAuthValidateAccessToken(
							this, accessToken, oAuthTokenEndPoint);
					oAuthValidateTokenTask.execute();
				}
			}

		} else {
			Utils.showError(mActivity,
					mApplication.getString(R.string.invalid_passcode));
			mEditPasscode.setText("");
			// Clearing the field above does not trigger a new check, because the watcher sees
			// length 0.
			wrongPasscodeTries++;
			// Equality means only the third consecutive miss shows the alert; its button signs out
			// through CustomizedOnClickListener.
			if (wrongPasscodeTries == Constants.MAX_PASSCODE_RETRIES) {
				Utils.showCustomizedAlertViewWithListener(getActivity(),
						"Error!", "Exceeded maximum number of tries. Logging out.",
						CustomizedOnClickListener);
			}
		}
	}

	/**
	 * Shared by the too-many-tries alert and the error alerts in onCompleted; any button press on
	 * those alerts signs out.
	 */
	private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			doSignout();
		}
	};

	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		// Only the key-up of Enter counts, so the key-down of the same press does not start a
		// second check.
		boolean enterKeyPressed = (keyEvent != null
				&& keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent
				.getKeyCode() == KeyEvent.KEYCODE_ENTER);

		// A short entry is compared as is and counts as a wrong try; a full-length entry was
		// already checked by afterTextChanged, so it is not unlocked a second time.
		if (actionId == EditorInfo.IME_ACTION_NEXT || enterKeyPressed) {
			if (mEditPasscode.getText().length() != mPasscodeLen)
				handleUnlock();
			return true;
		}

		return false;
	}

	/**
	 * Finishing the login activity takes it off the task's back stack, so Back from the main
	 * screen does not return here.
	 */
	public void startNextActivity() {
		startActivity(new Intent(this.getActivity(), PowerShareActivity.class));
		getActivity().finish();
	}

	@Override
	public void onStarted() {

	}

	@Override
	public void onCompleted(Object result) {
		if (result == null) {
			Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
		} else {
			BasicResponse response = (BasicResponse) result;
			// A returncode of 1 is dispatched by action; any other value goes to the message-based
			// branch below.
			if (response.returncode == 1) {

				switch (response.action) {
				// Saves the terms-acceptance flag and whether the user type is PHYSICIAN. It then
				// either fetches the terms text, whose result arrives as action 222, or opens the
				// main activity.
				case Constants.ACTION_TERMS_AND_CONDITIONS_HAS_ACCEPTED:
					TermsAndConditionsHasAcceptedResponse termsAndConditionsHasAcceptedResponse = 
						(TermsAndConditionsHasAcceptedResponse) response;

					Utils.saveBoolValueForName(
							"TERMS_AND_CONDITIONS",
							termsAndConditionsHasAcceptedResponse.hasAccepted);

					if(mApplication.getUserDetails()!=null){
						if(mApplication.getUserDetails().userType.equalsIgnoreCase("PHYSICIAN")){
							Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", true);
						}
						else{
							Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", false);
						}
					}
					
					if (!termsAndConditionsHasAcceptedResponse.hasAccepted) {
						termsAndConditionsTask = new TermsAndConditionsTask(
								this, true);
						// SERIAL_EXECUTOR runs queued tasks one at a time in submission order.
						termsAndConditionsTask
								.executeOnExecutor(
										AsyncTask.SERIAL_EXECUTOR,
										mApplication.getCredentials().userName);						
					} else {
						startNextActivity();						
					}
					break;
				case Constants.ACTION_TERMS_AND_CONDITIONS:
					// Stores the terms on the application and replaces the login container with
					// the revised-terms fragment, which takes over from here.
					TermsAndConditionsResponse termsAndConditionsResponse = (TermsAndConditionsResponse) response;
					mApplication.setTermsAndConditions(termsAndConditionsResponse.terms);
					Fragment fragment = new TermsAndConditionsRevisedFragment(
							mActivity, termsAndConditionsResponse.terms);
					FragmentTransaction transaction = mActivity.getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.login_activity_container, fragment);
					transaction.commit();
					break;
				case Constants.ACTION_VALIDATE_ACCESS_TOKEN:
					// The token was accepted, so the flow continues with the same terms check used
					// for non-SSO users.
					OAuthValidateAccessTokenResponse oAuthValidateAccessTokenResponse = (OAuthValidateAccessTokenResponse) response;
					termsAndConditionsHasAcceptedTask = new TermsAndConditionsHasAcceptedTask(this);
					termsAndConditionsHasAcceptedTask
									.executeOnExecutor(
											AsyncTask.SERIAL_EXECUTOR,
											mApplication.getCredentials().userName);
					break;
				case Constants.ACTION_FETCH_REFRESH_TOKEN:
					// Replaces the stored tokens and credentials with new ones. usernameEmail is
					// split by UserPwd into a user name and a URL root, and these are paired with
					// the new access token. The terms check then runs for that user name.
					OAuthTokenResponse oAuthTokenResponse = (OAuthTokenResponse) response;
					if (mApplication.getTokens() != null) {
						mApplication.setUserTokenDetails(null);
					}
					if (mApplication.getCredentials() != null) {
						mApplication.setCredentials(null);
					}
					mApplication.setUserTokenDetails(oAuthTokenResponse);
					if (mApplication.getTokens() != null) {
						accessToken = mApplication.getTokens().access_token;
					}
					usernameEmail = mApplication.getUserAuthCodeDetails().usernameEmail;
					UserPwd validateUserPwd = new UserPwd(usernameEmail,"sample");
					String username = validateUserPwd.getUsername(usernameEmail);
					String urlRoot = validateUserPwd.getUrlRoot(usernameEmail);
					Credentials creds = new Credentials(username, "sample", urlRoot, accessToken);
					mApplication.setCredentials(creds);
					termsAndConditionsHasAcceptedTask = new TermsAndConditionsHasAcceptedTask(this);
					termsAndConditionsHasAcceptedTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,username);
					break;
				case Constants.ACTION_VALIDATE_ACCESS_TOKEN_ERROR:
					// The token was rejected, so a refresh is tried with the stored refresh token;
					// its result comes back through onCompleted.
					OAuthValidateAccessTokenResponse invalidAccessTokenResponse = (OAuthValidateAccessTokenResponse) response;
					if (mApplication.getTokens() != null) {
						refreshToken = mApplication.getTokens().refresh_token;
					}
					if (oAuthTokenEndPoint != null && refreshToken != null) {
						oAuthRefreshTokenTask = new OAuthRefreshTokenTask(this, refreshToken, oAuthTokenEndPoint);	
						oAuthRefreshTokenTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					}
					break;
				case Constants.ACTION_FETCH_REFRESH_TOKEN_ERROR:
					// Shows the server's error and description; dismissing the alert signs out.
					OAuthTokenResponse oAuthTokenError = (OAuthTokenResponse) response;
					Utils.showCustomizedAlertViewWithListener(mActivity, oAuthTokenError.error, oAuthTokenError.error_description, CustomizedOnClickListener);
				default:
					break;
				}
			} else {
				// Three known messages get alerts wired to the sign-out listener; any other
				// message gets a plain error dialog without that listener.
				Log.wtf(TAG, response.message);
				if (response.message.equalsIgnoreCase("Invalid URL. Please Log Out")) {
					Utils.showCustomizedAlertViewWithListener(mActivity, "Error!", 
							"Invalid Response.Logging out...", CustomizedOnClickListener);
				} else if (response.message.equalsIgnoreCase("Please access PowerShare via a web browser to change your password.")) {
					Utils.showCustomizedAlertViewWithListener(mActivity, 
							getString(R.string.password_expired_title),
							getString(R.string.password_expired_error), CustomizedOnClickListener);
				} else if (response.message.equalsIgnoreCase("Incorrect username or password. Please try again")) {
					Utils.showCustomizedAlertViewWithListener(mActivity, 
							getString(R.string.invalid_credentials), 
							response.message, CustomizedOnClickListener);
				} else {
					Utils.showErrorDialog(mActivity, response.message);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.button_logout_passcode_screen:
			if (mActivity != null) {
				Utils.showConfirmView(mActivity,
						getString(R.string.signout_confirmation),
						getString(R.string.log_out), this);
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON2 has the same value as DialogInterface.BUTTON_NEGATIVE; only that button signs
		// out, and showConfirmView decides which label it carries.
		if (Dialog.BUTTON2 == which) {
			dialog.dismiss();
			doSignout();
		}
	}

	/**
	 * signs the user out, clears the session data and shows the login screen
	 */
	public void doSignout() {
		// Drops every piece of session state the application instance holds before the login
		// screen is shown again.
		PowerShareApplication.getInstance().setCredentials(null);
		PowerShareApplication.getInstance().setPasscode(null);
		PowerShareApplication.getInstance().setUserDetails(null);
		PowerShareApplication.getInstance().setEntryPointLinks(null);
		if (PowerShareApplication.getInstance().getTermsAndConditions() != null)
			PowerShareApplication.getInstance().setTermsAndConditions(null);
		if (PowerShareApplication.getInstance().getUserSsoDetails() != null)
			PowerShareApplication.getInstance().setUserSsoDetails(null);
		if (PowerShareApplication.getInstance().getUserAuthCodeDetails() != null)
			PowerShareApplication.getInstance().setAuthCode(null);
		if (PowerShareApplication.getInstance().getTokens() != null) {
			PowerShareApplication.getInstance().setUserTokenDetails(null);
		}
		// These URL fields are static on Constants, so they are blanked here to keep them from
		// carrying over into the next session.
		Constants.URL_SHARED_WITH_ME_IMAGES = "";
		Constants.URL_SHARED_WITH_GROUP_IMAGES = "";
		Constants.URL_USER_PROFILE = "";
		// Resets the persisted flags that handleUnlock and onCompleted read and write, so the next
		// login starts from the non-SSO defaults.
		Utils.saveBoolValueForName("USER_SSO_ENABLED",
				false);
		Utils.saveBoolValueForName("TERMS_AND_CONDITIONS",
				false);
		Utils.saveBoolValueForName("UPLOAD_IMAGES_URL_PRESENT", false);
		PowerShareApplication.getInstance().showLoginActivity();
	}
}
