/*
 * Runs the sign-in screen. It checks the typed email and password, starts network tasks for login,
 * SSO lookup, OAuth token exchange, terms-of-use checks and the user profile, and handles every
 * task result in one onCompleted switch keyed on response.action. Password login runs Login (210),
 * then the terms check (221), then either the terms text (222), the profile (211) or the passcode
 * screen. SSO starts when the username field loses focus (231), which opens the browser; when the
 * fragment is rebuilt with an auth code, the token fetch (232) feeds a token-based Login that
 * rejoins the same chain. State is shared through these fields, the application singleton and
 * boolean preferences saved through Utils.
 */
package com.ixnotec.powershare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.IsUserSsoEnabledTask;
import com.ixnotec.powershare.api.Login;
import com.ixnotec.powershare.api.OAuthFetchTokenTask;
import com.ixnotec.powershare.api.TermsAndConditionsAcceptedTask;
import com.ixnotec.powershare.api.TermsAndConditionsHasAcceptedTask;
import com.ixnotec.powershare.api.TermsAndConditionsTask;
import com.ixnotec.powershare.api.UserProfileTask;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.model.EndPoint;
import com.ixnotec.powershare.model.LoginResponse;
import com.ixnotec.powershare.model.OAuthTokenResponse;
import com.ixnotec.powershare.model.TermsAndConditionsHasAcceptedResponse;
import com.ixnotec.powershare.model.TermsAndConditionsResponse;
import com.ixnotec.powershare.model.UserProfileResponse;
import com.ixnotec.powershare.model.UserPwd;
import com.ixnotec.powershare.model.UserSsoEnabledResponse;

import java.util.regex.Pattern;

/**
 * Fragment to Login
 */
public class LoginFragment extends Fragment implements View.OnClickListener, IAsyncTaskListener, DialogInterface.OnClickListener, View.OnFocusChangeListener {

    /**
     * Log tag used only when a task returns a non-success returncode.
     */
    private static final String TAG = "LoginFragment";
    private Button createAccount;
    private Button viewDemo;
    private Button signIn;
    private EditText usernameEditText;
    private EditText passwordEditText;
    /**
     * Last username checked for SSO, or restored from the auth code details. onFocusChange skips a
     * new SSO lookup while the typed name matches it, ignoring case. Every error dialog resets it
     * to null.
     */
    private String usernameEmail;
    /**
     * Filled while action 210 parses the entry points. When it is null, action 221 skips the
     * profile fetch and opens the passcode screen directly.
     */
    public String userProfileURL;
    /**
     * Only checked for null, to set the UPLOAD_IMAGES_URL_PRESENT preference during action 210.
     */
    public String uploadImageURL;
    /**
     * Each new request replaces the previous task reference; the tasks report back through
     * onCompleted on this fragment.
     */
    Login loginTask;
    UserProfileTask userProfileTask;
    IsUserSsoEnabledTask isUserSsoEnabledTask;
    /**
     * Taken from the framework when the view is created, so a fragment built with the no-argument
     * constructor, as the framework re-creates it, has it too; fragment switches call
     * mActivity.getFragmentManager() directly.
     */
    private LoginActivity mActivity;
    private PowerShareApplication mApplication;
    /**
     * Set to Patterns.EMAIL_ADDRESS just before each use in onClick and onFocusChange.
     */
    private Pattern emailCheck;
    /**
     * Created by onStarted and dismissed and cleared at the top of onCompleted, so a second result
     * does not dismiss an already-closed dialog.
     */
    private ProgressDialog processDialog;
    /**
     * Static so the endpoints found by an SSO lookup (action 231) survive into the fragment
     * instance that is rebuilt after the browser step. startOAuthFetchTokenTask reads the token
     * endpoint.
     */
    public static String oAuthAuthorizationEndPoint;
    public static String oAuthTokenEndPoint;
    OAuthFetchTokenTask oAuthFetchTokenTask;
    TermsAndConditionsTask termsAndConditionsTask;
    TermsAndConditionsAcceptedTask termsAndConditionsAcceptedTask;
    TermsAndConditionsHasAcceptedTask termsAndConditionsHasAcceptedTask;
    /**
     * Code returned by the OAuth authorization step. onCreateView reads it from the application's
     * auth code details, and startOAuthFetchTokenTask passes it to the token fetch.
     */
    private String authorizationCode;
    /**
     * Set by the constructors but not read in this class; onFocusChange reads the FROM_HOME_SCREEN
     * preference instead.
     */
    boolean fromHome;
    /**
     * Copied from the stored tokens in the SSO branch of action 210 and placed into the
     * Credentials object.
     */
    private String accessToken;

    /**
     * Constructor for a plain login screen: clears the CREATE_ACCOUNT, LOGGED_IN_USER_PHYSICIAN
     * and FROM_HOME_SCREEN preferences so flags left by an earlier session do not change
     * validation or routing.
     */
    public LoginFragment(LoginActivity activity) {
        mActivity = activity;
        mApplication = PowerShareApplication.getInstance();
        //initializing the create account flag variables to false
        Utils.saveBoolValueForName("CREATE_ACCOUNT", false);
        Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", false);

        userProfileURL = null;
        usernameEmail = null;
        authorizationCode = null;
        fromHome = false;
        Utils.saveBoolValueForName("FROM_HOME_SCREEN", false);
    }

    /**
     * The fromHome argument is not read; the field and the FROM_HOME_SCREEN preference are always
     * set to true. As a result, the first blur of an empty username shows no error.
     */
    public LoginFragment(LoginActivity activity, boolean fromHome) {
        mActivity = activity;
        mApplication = PowerShareApplication.getInstance();
        //initializing the create account flag variables to false
        Utils.saveBoolValueForName("CREATE_ACCOUNT", false);
        Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", false);

        userProfileURL = null;
        usernameEmail = null;
        authorizationCode = null;
        this.fromHome = true;
        Utils.saveBoolValueForName("FROM_HOME_SCREEN", true);
    }

    /**
     * Writes no preferences; mActivity is set when the view is created.
     */
    public LoginFragment() {
        mApplication = PowerShareApplication.getInstance();
        userProfileURL = null;
        usernameEmail = null;
        authorizationCode = null;
    }

    /**
     * Keeps the given username and authorization code but leaves FROM_HOME_SCREEN and fromHome
     * untouched.
     */
    public LoginFragment(LoginActivity mActivity, String usernameEmail, String authorizationCode) {
        this.mActivity = mActivity;
        mApplication = PowerShareApplication.getInstance();
        //initializing the create account flag variables to false
        Utils.saveBoolValueForName("CREATE_ACCOUNT", false);
        Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", false);
        userProfileURL = null;
        this.usernameEmail = usernameEmail;
        this.authorizationCode = authorizationCode;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // After finding the views, the stored auth code details choose the mode. With none, a
        // focus listener is attached so an SSO lookup runs when the username field is left. With
        // details, the username is restored and either the error is shown or the token exchange
        // starts.
        mActivity = (LoginActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_login, container, false);


        createAccount = (Button) view.findViewById(R.id.create_account);

        viewDemo = (Button) view.findViewById(R.id.demo_images);

        signIn = (Button) view.findViewById(R.id.button_signin);

        usernameEditText = (EditText) view.findViewById(R.id.field_username);

        passwordEditText = (EditText) view.findViewById(R.id.field_password);

        if (mApplication.getUserAuthCodeDetails() == null) {
            usernameEditText.setOnFocusChangeListener(this);
        } else {
            usernameEmail = mApplication.getUserAuthCodeDetails().usernameEmail;
            usernameEditText.setText(mApplication.getUserAuthCodeDetails().usernameEmail);

            //first check for errors
            if (mApplication.getUserAuthCodeDetails().isError) {
                Utils.showCustomizedAlertViewWithListener(mActivity, usernameEmail, mApplication.getUserAuthCodeDetails().errorDetails, this);
            } else {
                authorizationCode = mApplication.getUserAuthCodeDetails().authorizationCode;
                // The focus listener is removed so that moving out of the prefilled field does not
                // start another SSO lookup while the token exchange is running.
                usernameEditText.setOnFocusChangeListener(null);

                //get the token from server by using the auth code
                if (authorizationCode != null) {
                    // Proceeds only if an earlier action 231 stored the static token endpoint;
                    // otherwise nothing happens.
                    startOAuthFetchTokenTask();
                }
            }
        }

        //changing the create account flag variables to false if inside a login activity
        Utils.saveBoolValueForName("CREATE_ACCOUNT", false);

        // All three buttons share onClick(View), which switches on the view id.
        createAccount.setOnClickListener(this);

        viewDemo.setOnClickListener(this);

        signIn.setOnClickListener(this);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {

        Fragment fragment = null;
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        switch (v.getId()) {

            case R.id.button_signin:

                // The username is trimmed but the password is not, so spaces count as part of the
                // password. The empty-username check runs first, so when both fields are empty
                // only the email message appears.
                String usernameString = usernameEditText.getText().toString().trim();
                String passwordString = passwordEditText.getText().toString();

                if (!usernameString.equalsIgnoreCase("")) {
                    if (!passwordString.equalsIgnoreCase("")) {
                        UserPwd validateUserPwd = new UserPwd(usernameString, passwordString);

                        //checking if user input username is email or not
                        emailCheck = Patterns.EMAIL_ADDRESS;
                        // The email pattern is matched against what UserPwd.getUsername returns,
                        // not the raw field text. getUrlRoot on the same input then picks the
                        // server root passed to Login.
                        if (!emailCheck.matcher(validateUserPwd.getUsername(usernameString)).matches()) {
                            if (mActivity != null) {
                                Utils.showErrorDialog(mActivity, "Please provide a valid email address");
                            } else if (mApplication != null) {
                                Utils.showErrorDialog(mApplication, "Please provide a valid email address");
                            }
                        } else {
                            // valid email address
                            loginTask = new Login(this, validateUserPwd.getUrlRoot(usernameString));
                            // The serial executor queues this Login behind any other serial tasks.
                            // onStarted shows the progress dialog right after, and the result
                            // arrives later on the main thread.
                            loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, usernameString, passwordString);
                            onStarted();
                        }

                    } else {
                        if (mActivity != null) {
                            Utils.showErrorDialog(mActivity, getResources().getString(R.string.please_fill_password));
                        } else if (mApplication != null) {
                            Utils.showErrorDialog(mApplication, getResources().getString(R.string.please_fill_password));
                        }
                    }
                } else {
                    if (mActivity != null) {
                        Utils.showErrorDialog(mActivity, getResources().getString(R.string.please_fill_email_field));
                    } else if (mApplication != null) {
                        Utils.showErrorDialog(mApplication, getResources().getString(R.string.please_fill_email_field));
                    }
                }

                break;

            case R.id.create_account:

                //setting the create account flag to true
                Utils.saveBoolValueForName("CREATE_ACCOUNT", true);

                //Replacing LoginFragment to SignUp Fragment
                fragment = new SignupFragment(mActivity);
                fragmentManager = mActivity.getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.login_activity_container, fragment);
                // Added to the back stack so Back returns from sign-up to this screen.
                fragmentTransaction.addToBackStack("signUpUser");
                fragmentTransaction.commit();
                break;

            case R.id.demo_images:

                // The focus listener is removed first so that filling in the demo account and
                // moving focus does not start an SSO lookup for it.
                usernameEditText.setOnFocusChangeListener(null);

                String demoUsernameString = getResources().getString(R.string.demo_username);
                String demoPasswordString = getResources().getString(R.string.demo_password);
                usernameEditText.setText(demoUsernameString);
                passwordEditText.setText(demoPasswordString);
                UserPwd validateUserPwd = new UserPwd(demoUsernameString, demoPasswordString);
                loginTask = new Login(this, validateUserPwd.getUrlRoot(demoUsernameString));
                // The demo login uses plain execute(), not the serial executor used for typed
                // logins.
                loginTask.execute(demoUsernameString, demoPasswordString);
                onStarted();
                break;

        }
    }

    /**
     * called once Authentication task is executed
     */
    @Override
    public void onStarted() {
        // getActivity() must be non-null here, so this only works while the fragment is attached.
        // Only the Login starts call it; the other tasks run without a progress dialog.
        processDialog = ProgressDialog.show(getActivity(), null, "Logging in");
    }

    /**
     * called when Authentication task is completed
     */
    @Override
    public void onCompleted(Object result) {

        // The dialog is closed before any branch runs, whatever the outcome.
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        // A null result is shown as an invalid login; closing the dialog empties both fields for a
        // new attempt.
        if (result == null) {
            new AlertDialog.Builder(getActivity()).setTitle("Error !")
                    .setMessage("Invalid Login").setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    usernameEditText.setText("");
                    passwordEditText.setText("");
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {

            Fragment fragment = null;
            FragmentManager fragmentManager;
            FragmentTransaction fragmentTransaction;

            // Every non-null result is assumed to extend BasicResponse. The action code decides
            // which subtype it is cast to below, and returncode 1 marks success.
            BasicResponse response = (BasicResponse) result;

            if (response.returncode == 1) {
                switch (response.action) {
                    // entry point task
                    case Constants.ACTION_LOGIN:
                        LoginResponse loginResponse = (LoginResponse) response;

                        //getting the entry point details and store in app
                        Credentials creds = null;
                        String loginUsername = null;

                        // Without SSO, the credentials are rebuilt from the edit texts, so the
                        // fields must still hold what was submitted. With SSO, the username comes
                        // from the auth code details and the access token goes into the
                        // Credentials object.
                        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            String username = usernameEditText.getText().toString().trim();
                            String password = passwordEditText.getText().toString();
                            UserPwd validateUserPwd = new UserPwd(username, password);
                            loginUsername = validateUserPwd.getUsername(username);
                            String urlRoot = validateUserPwd.getUrlRoot(username);
                            creds = new Credentials(loginUsername, password, urlRoot);
                        } else if (Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            if (mApplication.getTokens() != null) {
                                accessToken = mApplication.getTokens().access_token;
                            }
                            usernameEmail = mApplication.getUserAuthCodeDetails().usernameEmail;
                            UserPwd validateUserPwd = new UserPwd(usernameEmail, "sample");
                            loginUsername = validateUserPwd.getUsername(usernameEmail);
                            String urlRoot = validateUserPwd.getUrlRoot(usernameEmail);
                            creds = new Credentials(loginUsername, "sample", urlRoot, accessToken);
                        }

                        if (creds != null) {
                            mApplication.setCredentials(creds);
                        }
                        // The entry point list is read after setEntryPointLinks and used to find
                        // the profile and upload URLs. A null list leaves userProfileURL as it
                        // was.
                        mApplication.setEntryPointLinks(loginResponse);

                        //Parsing the entry point array list and get user profile url link
                        if (PowerShareApplication.entryPointArrayList != null) {
                            userProfileURL = mApplication.parseUserProfile(PowerShareApplication.entryPointArrayList);
                            uploadImageURL = mApplication.parseUploadImagesURL();
                            mApplication.processEntryPointLinks(PowerShareApplication.entryPointArrayList);
                        }
                        if (uploadImageURL != null) {
                            Utils.saveBoolValueForName("UPLOAD_IMAGES_URL_PRESENT", true);
                        } else {
                            Utils.saveBoolValueForName("UPLOAD_IMAGES_URL_PRESENT", false);
                        }

                        //check terms and conditions accepted or not
                        termsAndConditionsHasAcceptedTask = new TermsAndConditionsHasAcceptedTask(this);
                        // The terms check runs only when a username was worked out above. Its
                        // result comes back as action 221, which continues the chain.
                        if (loginUsername != null) {
                            termsAndConditionsHasAcceptedTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, loginUsername);

                        }
                        break;

                    // user profile task
                    case Constants.ACTION_USER_PROFILE:
                        UserProfileResponse userProfileResponse = (UserProfileResponse) response;

                        // The user type is compared to PHYSICIAN ignoring case. The passcode
                        // screen then replaces this fragment without a back stack entry, so Back
                        // does not return to login.
                        mApplication.setUserDetails(userProfileResponse.user);
                        if (userProfileResponse.user.userType.equalsIgnoreCase("PHYSICIAN")) {
                            Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", true);
                        } else {
                            Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", false);
                        }

                        //Switching to Set Passcode Screen
                        fragment = new SetPasscodeFragment();
                        fragmentManager = mActivity.getFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.login_activity_container, fragment);
                        fragmentTransaction.commit();

                        break;

                    // User Sso Enabled task
                    case Constants.ACTION_IS_USER_SSO_ENABLED:
                        UserSsoEnabledResponse userSsoEnabledResponse = (UserSsoEnabledResponse) response;
                        //check if Sso enabled or not
                        if (userSsoEnabledResponse.sso.ssoEnabled) {

                            Utils.saveBoolValueForName("USER_SSO_ENABLED", true);

                            String usernameString = usernameEditText.getText().toString().toLowerCase().trim();
                            if (usernameString.startsWith("staging$")) {
                                userSsoEnabledResponse.sso.serverDetails = "staging$";
                            } else if (usernameString.startsWith("dev$")) {
                                userSsoEnabledResponse.sso.serverDetails = "dev$";
                            } else {
                                userSsoEnabledResponse.sso.serverDetails = null;
                            }

                            //get the oAuth authorization endpoint and oAuth token endpoint
                            for (int i = 0; i < userSsoEnabledResponse.sso.endPoints.endPoint.size(); i++) {

                                EndPoint endPoint = userSsoEnabledResponse.sso.endPoints.endPoint.get(i);

                                if (endPoint.rel.equalsIgnoreCase("OAuth Authorization Endpoint")) {
                                    oAuthAuthorizationEndPoint = endPoint.href;
                                } else if (endPoint.rel.equalsIgnoreCase("OAuth Token Endpoint")) {
                                    oAuthTokenEndPoint = endPoint.href;
                                }
                            }

                            mApplication.setUserSsoDetails(userSsoEnabledResponse.sso);

                            //start the oAuth authorization in the browser if the activity is available
                            if (mActivity != null) {
                                // The SSO details are stored before the browser opens, so the
                                // fragment rebuilt afterwards can find them through mApplication.
                                mActivity.launchBrowser(userSsoEnabledResponse.sso, oAuthAuthorizationEndPoint);
                            }
                        } else {
                            Utils.saveBoolValueForName("USER_SSO_ENABLED", false);
                            // Remembering the name stops onFocusChange from repeating the lookup
                            // for the same username. Focus then moves to the password field for a
                            // normal login.
                            usernameEmail = usernameEditText.getText().toString().trim();
                            passwordEditText.requestFocus();

                            if (mActivity != null) {
                                Toast.makeText(mActivity, "Please enter your password as Sso is not enabled.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mApplication, "Please enter your password as Sso is not enabled.", Toast.LENGTH_LONG).show();
                            }
                        }

                        break;

                    // OAuth fetch token task
                    case Constants.ACTION_FETCH_OAUTH_TOKENS:
                        OAuthTokenResponse oAuthTokenResponse = (OAuthTokenResponse) response;
                        // The tokens are stored first, because the SSO branch of action 210 reads
                        // the access token from mApplication. USER_SSO_ENABLED is derived from the
                        // saved SSO details so that branch is chosen.
                        mApplication.setUserTokenDetails(oAuthTokenResponse);

                        //check if sso is enabled or not
                        if (mApplication.getUserSsoDetails() != null) {
                            if (mApplication.getUserSsoDetails().ssoEnabled) {
                                Utils.saveBoolValueForName("USER_SSO_ENABLED", true);
                            }
                        } else {
                            Utils.saveBoolValueForName("USER_SSO_ENABLED", false);
                        }

                        //if the username is known, get the entry point options with the access token
                        if (usernameEmail != null) {
                            // The token-based Login gets no username or password arguments; its
                            // 210 result follows the SSO branch.
                            UserPwd validateUserPwd = new UserPwd(usernameEmail, "sample");
                            loginTask = new Login(this, validateUserPwd.getUrlRoot(usernameEmail), oAuthTokenResponse.access_token);
                            loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            onStarted();
                        }
                        break;

                    // If OAuthFetchTokenTask fails
                    case Constants.ACTION_FETCH_OAUTH_TOKENS_ERROR:
                        OAuthTokenResponse tokenErrorResponse = (OAuthTokenResponse) response;
                        // This fragment is the dialog listener, so closing it runs
                        // onClick(DialogInterface), which clears the SSO and auth code state.
                        Utils.showCustomizedAlertViewWithListener(mActivity, tokenErrorResponse.error, tokenErrorResponse.error_description, this);
                        break;

                    // terms and conditions
                    case Constants.ACTION_TERMS_AND_CONDITIONS:
                        TermsAndConditionsResponse termsAndConditionsResponse = (TermsAndConditionsResponse) response;
                        mApplication.setTermsAndConditions(termsAndConditionsResponse.terms);
                        // The terms are saved on the application and also passed to the
                        // revised-terms screen, which replaces this fragment.
                        fragment = new TermsAndConditionsRevisedFragment(mActivity, termsAndConditionsResponse.terms);
                        fragmentManager = mActivity.getFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.login_activity_container, fragment);
                        fragmentTransaction.commit();
                        break;

                    // terms and conditions accepted or not
                    case Constants.ACTION_TERMS_AND_CONDITIONS_HAS_ACCEPTED:
                        TermsAndConditionsHasAcceptedResponse termsAndConditionsHasAcceptedResponse = (TermsAndConditionsHasAcceptedResponse) response;
                        // The preference stores the server's answer. A false answer fetches the
                        // terms text (action 222); a true answer goes to the profile fetch or
                        // straight to the passcode screen.
                        Utils.saveBoolValueForName("TERMS_AND_CONDITIONS", termsAndConditionsHasAcceptedResponse.hasAccepted);
                        if (!termsAndConditionsHasAcceptedResponse.hasAccepted) {
                            termsAndConditionsTask = new TermsAndConditionsTask(this);
                            termsAndConditionsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mApplication.getCredentials().userName);
                        } else {
                            if (userProfileURL == null) {

                                Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", false);

                                //Switching to Set Passcode Screen
                                fragment = new SetPasscodeFragment();
                                fragmentManager = mActivity.getFragmentManager();
                                fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.login_activity_container, fragment);
                                fragmentTransaction.commit();
                            } else {
                                userProfileTask = new UserProfileTask(this, userProfileURL);
                                userProfileTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mApplication.getCredentials().userName);
                            }

                        }
                        break;

                }
            } else {
                // On failure, the BAD CREDENTIALS preference decides the dialog. When true,
                // closing it clears the fields and every stored user, terms, SSO, auth code and
                // token value, and resets the three flags. Otherwise a password-expired dialog
                // only clears the fields and username.
                Log.wtf(TAG, response.message);
                if (Utils.getBoolForName("BAD CREDENTIALS", false)) {
                    new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.invalid_credentials))
                            .setMessage(response.message).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            usernameEditText.setText("");
                            passwordEditText.setText("");
                            if (usernameEmail != null) {
                                usernameEmail = null;
                            }
                            usernameEditText.requestFocus();
                            usernameEditText.setOnFocusChangeListener(LoginFragment.this);

                            if (mApplication.getUserDetails() != null) {
                                mApplication.setUserDetails(null);
                            }
                            if (mApplication.getTermsAndConditions() != null) {
                                mApplication.setTermsAndConditions(null);
                            }

                            if (mApplication.getUserSsoDetails() != null) {
                                mApplication.setUserSsoDetails(null);
                            }

                            if (mApplication.getUserAuthCodeDetails() != null) {
                                mApplication.setAuthCode(null);
                            }

                            if (mApplication.getTokens() != null) {
                                mApplication.setUserTokenDetails(null);
                            }

                            //set sso enabling and terms and conditions flags to false
                            Utils.saveBoolValueForName("USER_SSO_ENABLED", false);
                            Utils.saveBoolValueForName("TERMS_AND_CONDITIONS", false);
                            // The flag is reset so that a later failure only gets the
                            // bad-credentials dialog if the flag is set to true again.
                            Utils.saveBoolValueForName("BAD CREDENTIALS", false);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.password_expired_title))
                            .setMessage(getString(R.string.password_expired_error)).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            usernameEditText.setText("");
                            passwordEditText.setText("");
                            if (usernameEmail != null) {
                                usernameEmail = null;
                            }
                            usernameEditText.requestFocus();
                            usernameEditText.setOnFocusChangeListener(LoginFragment.this);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        }

    }

    /**
     * Called from onCreateView after the auth code is restored. It uses plain execute(), and its
     * result arrives as action 232 on success or 242 on failure.
     */
    public void startOAuthFetchTokenTask() {
        // token fetch task - call only if token end point not null
        if (oAuthTokenEndPoint != null) {
            oAuthFetchTokenTask = new OAuthFetchTokenTask(this, authorizationCode, oAuthTokenEndPoint);
            oAuthFetchTokenTask.execute();
        }
    }

    /**
     * Shared closer for the auth-code error alert in onCreateView and the token failure (action
     * 242). It drops the SSO and auth code details so the next onCreateView does not retry the
     * exchange, then reattaches the focus listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        //clear the sso and auth code details after an error
        if (mApplication.getUserSsoDetails() != null) {
            mApplication.setUserSsoDetails(null);
        }

        if (mApplication.getUserAuthCodeDetails() != null) {
            mApplication.setAuthCode(null);
        }

        usernameEditText.setText("");
        passwordEditText.setText("");
        if (usernameEmail != null) {
            usernameEmail = null;
        }
        usernameEditText.requestFocus();
        usernameEditText.setOnFocusChangeListener(LoginFragment.this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {

            String usernameString = usernameEditText.getText().toString().trim();
            if (!usernameString.equalsIgnoreCase("")) {
                emailCheck = Patterns.EMAIL_ADDRESS;
                UserPwd validateUserPwd = new UserPwd(usernameString, "sample");
                if (!emailCheck.matcher(validateUserPwd.getUsername(usernameString)).matches()) {
                    if (mActivity != null) {
                        Utils.showErrorDialog(mActivity, "Please provide a valid email address");
                    } else if (mApplication != null) {
                        Utils.showErrorDialog(mApplication, "Please provide a valid email address");
                    }
                } else {
                    //passing the user name to fetch IsUserSsoEnabled
                    if (usernameEmail != null) {
                        if (usernameEmail.equalsIgnoreCase(usernameString)) {
                            //do nothing
                        } else {
                            // usernameEmail is not updated here; action 231 sets it when SSO is
                            // off, so until then each blur repeats the lookup.
                            isUserSsoEnabledTask = new IsUserSsoEnabledTask(this, validateUserPwd.getUsername(usernameString), validateUserPwd.getUrlRoot(usernameString));
                            isUserSsoEnabledTask.execute(validateUserPwd.getUsername(usernameString));
                        }
                    } else {
                        isUserSsoEnabledTask = new IsUserSsoEnabledTask(this, validateUserPwd.getUsername(usernameString), validateUserPwd.getUrlRoot(usernameString));
                        isUserSsoEnabledTask.execute(validateUserPwd.getUsername(usernameString));
                    }
                }
            } else if ((!Utils.getBoolForName("CREATE_ACCOUNT", false))) {
                //userName is empty
                if (!Utils.getBoolForName("FROM_HOME_SCREEN", false)) {
                    if (mActivity != null) {
                        Utils.showErrorDialog(mActivity, getResources().getString(R.string.please_fill_email_field));
                    } else if (mApplication != null) {
                        Utils.showErrorDialog(mApplication, getResources().getString(R.string.please_fill_email_field));
                    }
                } else {

                    Utils.saveBoolValueForName("FROM_HOME_SCREEN", false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the username is cleared when the fragment stops; the password text remains.
        usernameEditText.setText("");
    }
}
