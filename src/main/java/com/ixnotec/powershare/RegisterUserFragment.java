/*
 * Runs the sign-up screen: it shows the NPI section only for some role types, checks the form one
 * field at a time when the register button is pressed, and sends the account to the server through
 * RegsiterUser. onCreateView binds the views, sets NPI visibility from roleType and stores a flag
 * that clearCreateUserForm later reads. onClick reports only the first failing check as a Toast.
 * When every check passes it copies the values into fields, starts the request and calls onStarted
 * to show a progress dialog. onCompleted closes that dialog, then shows either the verification
 * alert or an error and empties the form.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.RegsiterUser;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.UserPwd;

import java.util.regex.Pattern;

public class RegisterUserFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener {

    /**
     * Preference key written in onCreateView, true when the NPI section is shown and false when it
     * is hidden, and read back in clearCreateUserForm.
     */
    private static final String NEW_REGISTER_USER_PHYSICIAN = "NEW_REGISTER_USER_PHYSICIAN";
    private String TAG = "RegisterUserFragment";
    /**
     * These values are copied from the form only after their checks pass, and onClick hands them
     * to RegsiterUser.
     */
    String firstName;
    String lastName;
    String email;
    /**
     * Zero for roles without the NPI section, otherwise the ten-character NPI text parsed as a
     * long.
     */
    long npId;
    String password;
    /**
     * Role chosen before this screen, compared ignoring case with the person, physician and
     * facility strings and sent with the request.
     */
    String roleType;
    /**
     * Built from the first and last name; the email text is passed through its getUsername before
     * the address pattern is checked.
     */
    UserPwd tempUserpwd;

    private Button back;
    private Button registerUser;
    private LinearLayout npiLinearLayout;
    private View npiSeparator;
    EditText firstNameEditText;
    EditText lastNameEditText;
    EditText emailEditText;
    EditText npiEditText;
    EditText passwordEditText;
    EditText retypePasswordEditText;
    private ProgressDialog processDialog;
    private LoginActivity mActivity;
    /**
     * Matches only when the text holds at least one digit and one letter, in either case and in
     * any order; the lookaheads can run from the start because the leading .* may match nothing.
     * Example: abc12345 matches, abcdefgh does not.
     */
    Pattern alphaNumericCheck = Pattern.compile("^.*(?=.*\\d+)(?=.*[a-z]).*$", Pattern.CASE_INSENSITIVE);
    /**
     * Used with find(), so it flags any single character other than a letter, digit or underscore;
     * abc_1234 passes, while abc-1234 and abc 1234 are rejected.
     */
    Pattern specialCharacterCheck = Pattern.compile(".*\\W+.*");

    /**
     * Button handler for the verification alert: it replaces the whole login container with a new
     * LoginFragment. The transaction is not added to the back stack, so Back does not return to
     * this form.
     */
    private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface arg0, int id) {
           if (mActivity != null) {
            Fragment pslLoginFragment = new LoginFragment(mActivity);
            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.login_activity_container, pslLoginFragment);
            fragmentTransaction.commit();
           }
       }
   };

    /**
     * Needs the hosting LoginActivity, used for fragment transactions, Toasts and dialogs, and the
     * role type that decides whether an NPI is asked for.
     */
    public RegisterUserFragment(LoginActivity loginActivity, String enteredRoleType) {
        mActivity = loginActivity;
        roleType = enteredRoleType;
    }

    public RegisterUserFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("roleType", roleType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (LoginActivity) getActivity();
        if (savedInstanceState != null) {
            roleType = savedInstanceState.getString("roleType");
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_register_user, container, false);

        back = (Button) rootView.findViewById(R.id.btn_register_menu_back);
        registerUser = (Button) rootView.findViewById(R.id.button_register_user);

        registerUser.setOnClickListener(this);
        back.setOnClickListener(this);

        npiLinearLayout = (LinearLayout) rootView.findViewById(R.id.user_npi_linear_layout);
        npiSeparator = (View) rootView.findViewById(R.id.user_npi_separator);

        firstNameEditText = (EditText) rootView.findViewById(R.id.user_first_name_edittext);
        lastNameEditText = (EditText) rootView.findViewById(R.id.user_last_name_edittext);
        emailEditText = (EditText) rootView.findViewById(R.id.user_register_email_edittext);
        npiEditText = (EditText) rootView.findViewById(R.id.user_npi_edittext);
        passwordEditText = (EditText) rootView.findViewById(R.id.user_register_password_edittext);
        retypePasswordEditText = (EditText) rootView.findViewById(R.id.user_register_retype_password_edittext);

        // NPI section: hidden for a person, shown for a physician or a facility
        if (roleType.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_person))) {
                npiLinearLayout.setVisibility(View.GONE);
                npiSeparator.setVisibility(View.GONE);
                Utils.saveBoolValueForName(NEW_REGISTER_USER_PHYSICIAN, false);
        } else if (roleType.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_physician)) || roleType.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_facility))) {
                npiLinearLayout.setVisibility(View.VISIBLE);
                npiSeparator.setVisibility(View.VISIBLE);
                Utils.saveBoolValueForName(NEW_REGISTER_USER_PHYSICIAN, true);
        }

        // A role matching none of the three names leaves the section with the visibility set in
        // the layout and leaves any flag saved earlier unchanged.
        return rootView;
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
    public void onClick(View button) {
        switch (button.getId()) {
            // Pops the top back-stack entry at once, returning to whichever screen was shown
            // before this one.
            case R.id.btn_register_menu_back:
                if (mActivity != null) {
                    mActivity.getFragmentManager().popBackStackImmediate();
                }
                break;
            case R.id.button_register_user:
                if (mActivity != null) {

                    // Checks run in form order and stop at the first failure: first name, last
                    // name, email present, email pattern, then NPI only when its section is
                    // visible, then password, confirmation, equality and strength. The else branch
                    // at the matching depth shows the Toast for that check.
                    if (!firstNameEditText.getText().toString().equalsIgnoreCase("")) {

                        firstName = firstNameEditText.getText().toString();

                        if (!lastNameEditText.getText().toString().equalsIgnoreCase("")) {

                            lastName = lastNameEditText.getText().toString();

                            //User_Name to be checked
                            tempUserpwd = new UserPwd(firstName, lastName);

                            if (!emailEditText.getText().toString().equalsIgnoreCase("")) {

                                // The address pattern is applied to what getUsername returns for
                                // the typed email, while the raw typed text is what gets stored in
                                // email.
                                String tempEmail = tempUserpwd.getUsername(emailEditText.getText().toString());
                                if (Patterns.EMAIL_ADDRESS.matcher(tempEmail).matches()) {
                                    email = emailEditText.getText().toString();

                                    // The visibility set in onCreateView chooses between the
                                    // physician path and the path that sends npId as 0.
                                    if (npiLinearLayout.getVisibility() == View.VISIBLE) {

                                        if (!npiEditText.getText().toString().equalsIgnoreCase("")) {

                                            // Check for NPI validation for 10 digits
                                            if (npiEditText.getText().toString().length() == 10) {

                                                npId = Long.parseLong(npiEditText.getText().toString());

                                                if (!passwordEditText.getText().toString().equalsIgnoreCase("")) {

                                                    if (!retypePasswordEditText.getText().toString().equalsIgnoreCase("")) {

                                                        // compareTo returning 0 means the two entries are
                                                        // exactly equal, case included.
                                                        if (passwordEditText.getText().toString().compareTo(retypePasswordEditText.getText().toString()) == 0) {

                                                            // Strength rule: at least one digit and one letter,
                                                            // no character other than letters, digits and
                                                            // underscore, and a length of 8 or more. For
                                                            // example, pass1234 is accepted, pass123 is too
                                                            // short, and pass-1234 is rejected because of the
                                                            // hyphen.
                                                            if (alphaNumericCheck.matcher(passwordEditText.getText().toString()).matches() && !specialCharacterCheck.matcher(passwordEditText.getText().toString()).find() && passwordEditText.getText().toString().length() >= 8) {

                                                                password = passwordEditText.getText().toString();

                                                                // This fragment is passed as the listener so
                                                                // onCompleted receives the outcome; onStarted
                                                                // follows execute to show the progress dialog that
                                                                // onCompleted dismisses.
                                                                RegsiterUser serverRequest = new RegsiterUser(RegisterUserFragment.this, password, lastName, firstName, email, npId, roleType);
                                                                serverRequest.execute();
                                                                this.onStarted();
                                                            } else {
                                                            Toast.makeText(mActivity, "Password must be at least 8 characters long and contains a mix of letters and numbers", Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(mActivity, "Password entered in password and confirm-password field do not match.", Toast.LENGTH_LONG).show();
                                                        // On a mismatch both password fields are emptied, so
                                                        // the user retypes them together.
                                                        passwordEditText.setText("");
                                                        retypePasswordEditText.setText("");
                                                    }
                                                } else {
                                                    Toast.makeText(mActivity, "Please fill in the confirm-password field.", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(mActivity, "Please fill in the password field.", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(mActivity, "Please provide a valid NPID for creating your account. It should be of 10 digits ", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(mActivity, "Please fill in the NPI field.", Toast.LENGTH_LONG).show();
                                    }
                                } else if (npiLinearLayout.getVisibility() == View.GONE ) {
                                    // Roles without the NPI section register with npId 0; the
                                    // password checks below repeat the physician path exactly.
                                    npId = 0;
                                    if (!passwordEditText.getText().toString().equalsIgnoreCase("")) {

                                        if (!retypePasswordEditText.getText().toString().equalsIgnoreCase("")) {

                                            if (passwordEditText.getText().toString().compareTo(retypePasswordEditText.getText().toString()) == 0) {

                                                if (alphaNumericCheck.matcher(passwordEditText.getText().toString()).matches() && !specialCharacterCheck.matcher(passwordEditText.getText().toString()).find() && passwordEditText.getText().toString().length() >= 8) {

                                                    password = passwordEditText.getText().toString();

                                                    RegsiterUser serverRequest = new RegsiterUser(RegisterUserFragment.this, password, lastName, firstName, email, npId, roleType);
                                                    serverRequest.execute();
                                                    this.onStarted();
                                                } else {
                                                    Toast.makeText(mActivity, "Password must be at least 8 characters long and contains a mix of letters and numbers", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(mActivity, "Password entered in password and confirm-password field do not match.", Toast.LENGTH_LONG).show();
                                                passwordEditText.setText("");
                                                retypePasswordEditText.setText("");
                                            }
                                        } else {
                                            Toast.makeText(mActivity, "Please fill in the confirm-password field.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(mActivity, "Please fill in the password field.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                Toast.makeText(mActivity, "Please provide a valid Email Address for creating your account ", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "Please fill in the Email field for creating your account ", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mActivity, "Please provide your last Name for creating your account ", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mActivity, "Please provide your first Name for creating your account ", Toast.LENGTH_LONG).show();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows a progress dialog on the activity and keeps it in processDialog so onCompleted can
     * close it.
     */
    @Override
    public void onStarted() {
        // start progress bar
        processDialog = ProgressDialog.show(mActivity, null, "Registering User");
    }

    /**
     * Closes and clears the progress dialog first. A null response shows the generic
     * unexpected-error dialog and empties the form. A returncode of 1 shows the verification alert
     * and leaves the form as it is. Any other code shows the server's message and empties the
     * form.
     */
    @Override
    public void onCompleted(Object respObj) {
        // stop progress bar
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        if (respObj == null) {
            Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
            clearCreateUserForm();
        } else {
            // The response is treated as a BasicResponse, and only its returncode and message are
            // read.
            BasicResponse registerResponse = (BasicResponse) respObj;
            if (registerResponse.returncode == 1) {

                // The alert's button runs CustomizedOnClickListener, which replaces this screen
                // with LoginFragment.
                Utils.showCustomizedAlertViewWithListener(mActivity, "Verify Your Account", "A verification email has been sent to you. Please click the link provided in the email to verify your account.", CustomizedOnClickListener);

            } else {
                Utils.showErrorDialog(mActivity, registerResponse.message);
                clearCreateUserForm();
            }
        }
    }

    /**
     * Empties each text field that is not already empty; the NPI field is emptied only when the
     * stored flag says the NPI section was shown. Called after a null or failed server response.
     */
    public void clearCreateUserForm() {
        if (!firstNameEditText.getText().toString().equalsIgnoreCase("")) {
            firstNameEditText.setText("");
        }
        if (!lastNameEditText.getText().toString().equalsIgnoreCase("")) {
            lastNameEditText.setText("");
        }
        if (!emailEditText.getText().toString().equalsIgnoreCase("")) {
            emailEditText.setText("");
        }

        if (Utils.getBoolForName(NEW_REGISTER_USER_PHYSICIAN, false)) {
            if (!npiEditText.getText().toString().equalsIgnoreCase("")) {
                npiEditText.setText("");
            }
        }

        if (!passwordEditText.getText().toString().equalsIgnoreCase("")) {
            passwordEditText.setText("");
        }

        if (!retypePasswordEditText.getText().toString().equalsIgnoreCase("")) {
            retypePasswordEditText.setText("");
        }
    }
}
