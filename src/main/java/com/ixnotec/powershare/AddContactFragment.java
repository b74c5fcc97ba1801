/*
 * A contact search form: the user picks a category and can fill in a name, email, city, state and
 * zip code, then starts a remote search. On a search click the fields are read, blanks become
 * null, and the email is checked against a pattern. The search then runs on SearchInviteContacts
 * with a type string chosen from the category, and a progress dialog opens. The task reports back
 * through onCompleted. There, a match list or an invitation to a new email opens
 * SelectContactsFragment, after two shared boolean flags are saved through Utils. Other responses
 * show dialogs.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.SearchInviteContacts;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.ContactsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AddContactFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Category picker; onClick branches on its position, so positions 0, 1 and 2 must keep
	 * matching the order of contactCategoryArray.
	 */
	private Spinner contactCategory;
	private Spinner contactState;

	private EditText nameEditText;
	private EditText emailEditText;
	private EditText cityEditText;
	private EditText zipcodeEditText;

	private Button cancel;
	private Button searchContacts;
	private ProgressDialog processDialog;

	/**
	 * Backing list for the category spinner; the constructor fills it once per instance.
	 */
	ArrayList<String> categoryList = new ArrayList<String>();
	/**
	 * Backing list for the state spinner, filled from resources the first time onCreateView runs.
	 */
	ArrayList<String> stateList = new ArrayList<String>();
	/**
	 * Position 0 is sent as the facility type, 1 as the physician type and 2 as the person type.
	 */
	static final String[] contactCategoryArray = new String[] { "Hospitals/Imaging Facilities", "Physicians",
			"Patients" };

	/**
	 * Reloaded in every onCreateView; state lookups index it with the spinner position, which
	 * lines up because stateList is copied from it in the same order.
	 */
	static String[] contactStateArray;

	/**
	 * The fields below are the search parameters; null means the field is left out of the search.
	 */
	private String name;
	private String email;
	/**
	 * Resource string of the last searched category; onCompleted reads it to decide which
	 * invitation flag to save.
	 */
	private String type;
	private String city;
	private String zipcode;
	private String state;
	/**
	 * Raw email text kept before validation, reset at view creation and at the start of each
	 * search.
	 */
	private String enteredEmail;

	private PowerShareActivity mActivity; // Parent Activity

	public AddContactFragment() {
		this(null);
	}

	public AddContactFragment(PowerShareActivity powerShareActivity) {
		this.mActivity = powerShareActivity;
		categoryList.addAll(Arrays.asList(contactCategoryArray));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();

		View contentView = inflater.inflate(R.layout.fragment_add_contact, container, false);
		contactStateArray = getResources().getStringArray(R.array.state_contact_array);
        // The size guard stops the states being appended again when the view is rebuilt, for
        // example on return from the back stack while this same fragment instance is kept.
        if (stateList.size() < 1) {
            stateList.addAll(Arrays.asList(contactStateArray));
        }
		cancel = (Button) contentView.findViewById(R.id.btn_menu_cancel);
		searchContacts = (Button) contentView.findViewById(R.id.btn_search_contacts);

		cancel.setOnClickListener(this);
		searchContacts.setOnClickListener(this);

		contactCategory = (Spinner) contentView.findViewById(R.id.spinner1);
		contactCategory.setOnItemSelectedListener(this);

		nameEditText = (EditText) contentView.findViewById(R.id.contact_name_edittext);
		emailEditText = (EditText) contentView.findViewById(R.id.contact_email_edittext);
		cityEditText = (EditText) contentView.findViewById(R.id.contact_city_edittext);
		contactState = (Spinner) contentView.findViewById(R.id.state_spinner);
		zipcodeEditText = (EditText) contentView.findViewById(R.id.contact_zipcode_edittext);

		// Creating adapter for spinner
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, categoryList);
		ArrayAdapter<String> contactStateAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, stateList);

		// Drop down layout style - list view with radio button
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contactStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		contactState.setAdapter(contactStateAdapter);
		contactCategory.setAdapter(categoryAdapter);
		// No email has been entered in the fresh view yet.
		enteredEmail = null;
		return contentView;
	}

	@Override
	public void onClick(View theView) {
		switch (theView.getId()) {
		case R.id.btn_menu_cancel:
			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;
		case R.id.btn_search_contacts:
			// A new task object is built on every click, even when email validation later stops
			// the search from running.
			SearchInviteContacts task = new SearchInviteContacts(this);
			// Position 2 is the patients entry, searched with the person parameter name.
			if (contactCategory.getSelectedItemPosition() == 2) {
				type = getResources().getString(R.string.contact_paramter_name_person);
				enteredEmail = null;
				// Empty text becomes null so the task receives no value for that field.
				if (nameEditText.getText().toString().equalsIgnoreCase("")) {
					name = null;
				} else if (!nameEditText.getText().toString().equalsIgnoreCase("")) {

					name = nameEditText.getText().toString();
				}
				if (emailEditText.getText().toString().equalsIgnoreCase("")) {
					email = null;
				} else if (!emailEditText.getText().toString().equalsIgnoreCase("")) {

					// Uses Android's built-in email pattern; text that fails it leaves email null,
					// which the check below turns into a warning.
					Pattern emailCheck = Patterns.EMAIL_ADDRESS;
					enteredEmail = emailEditText.getText().toString();
					if (!emailCheck.matcher(enteredEmail).matches()) {
						email = null;

					} else
						email = enteredEmail;
				}
				if (cityEditText.getText().toString().equalsIgnoreCase("")) {
					city = null;
				} else if (!cityEditText.getText().toString().equalsIgnoreCase("")) {
					city = cityEditText.getText().toString();
				}
				// Position 0 counts as no state chosen; any other position, for example 3, sends
				// contactStateArray[3].
				if (contactState.getSelectedItemPosition() == 0) {

					state = null;
				} else if (contactState.getSelectedItemPosition() > 0) {
					state = contactStateArray[contactState.getSelectedItemPosition()];
				}
				if (zipcodeEditText.getText().toString().equalsIgnoreCase("")) {
					zipcode = null;
				} else if (!zipcodeEditText.getText().toString().equalsIgnoreCase("")) {

					zipcode = zipcodeEditText.getText().toString();
				}

				// A blank email field still searches, with email null. A non-blank but invalid
				// entry such as "abc" fails the pattern, leaves email null, shows a toast and
				// clears the field without running the task.
				if (emailEditText.getText().toString().equalsIgnoreCase("")) {
					task.execute(getResources().getString(R.string.contact_paramter_name_person), name, email, city,
							state, zipcode);
					// The dialog opens after execute; onCompleted dismisses it.
					onStarted();
				} else {

					if (email != null) {
						task.execute(getResources().getString(R.string.contact_paramter_name_person), name, email, city,
								state, zipcode);
						onStarted();
					} else {
						Toast.makeText(mActivity,
								"Please provide a valid email address" + " for searching the contacts",
								Toast.LENGTH_LONG).show();
						emailEditText.setText("");
					}
				}

			} else if (contactCategory.getSelectedItemPosition() == 1) {
				// Physicians branch; same field handling as above, only the type parameter
				// differs.
				type = getResources().getString(R.string.contact_paramter_name_physician);
				enteredEmail = null;
				if (nameEditText.getText().toString().equalsIgnoreCase(""))
					name = null;
				else if (!nameEditText.getText().toString().equalsIgnoreCase(""))
					name = nameEditText.getText().toString();

				if (emailEditText.getText().toString().equalsIgnoreCase(""))
					email = null;
				else if (!emailEditText.getText().toString().equalsIgnoreCase("")) {

					Pattern emailCheck = Patterns.EMAIL_ADDRESS;
					enteredEmail = emailEditText.getText().toString();
					if (!emailCheck.matcher(enteredEmail).matches())
						email = null;
					else
						email = enteredEmail;
				}
				if (cityEditText.getText().toString().equalsIgnoreCase(""))
					city = null;
				else if (!cityEditText.getText().toString().equalsIgnoreCase(""))
					city = cityEditText.getText().toString();

				if (contactState.getSelectedItemPosition() == 0)
					state = null;
				else if (contactState.getSelectedItemPosition() > 0)
					state = contactStateArray[contactState.getSelectedItemPosition()];
				if (zipcodeEditText.getText().toString().equalsIgnoreCase(""))
					zipcode = null;
				else if (!zipcodeEditText.getText().toString().equalsIgnoreCase(""))

					zipcode = zipcodeEditText.getText().toString();

				if (emailEditText.getText().toString().equalsIgnoreCase("")) {
					task.execute(getResources().getString(R.string.contact_paramter_name_physician), name, email, city,
							state, zipcode);
					onStarted();
				} else {

					if (email != null) {
						task.execute(getResources().getString(R.string.contact_paramter_name_physician), name, email,
								city, state, zipcode);
						onStarted();
					} else {
						Toast.makeText(mActivity,
								"Please provide a valid email address" + " for searching the contacts",
								Toast.LENGTH_LONG).show();
						emailEditText.setText("");
					}
				}

			} else if (contactCategory.getSelectedItemPosition() == 0) {
				// Facilities branch; same steps, sent with the facility parameter name.
				type = getResources().getString(R.string.contact_paramter_name_facility);
				enteredEmail = null;
				if (nameEditText.getText().toString().equalsIgnoreCase(""))
					name = null;
				else if (!nameEditText.getText().toString().equalsIgnoreCase(""))
					name = nameEditText.getText().toString();
				if (emailEditText.getText().toString().equalsIgnoreCase(""))
					email = null;
				else if (!emailEditText.getText().toString().equalsIgnoreCase("")) {

					Pattern emailCheck = Patterns.EMAIL_ADDRESS;
					enteredEmail = emailEditText.getText().toString();
					if (!emailCheck.matcher(enteredEmail).matches())
						email = null;
					else
						email = enteredEmail;
				}
				if (cityEditText.getText().toString().equalsIgnoreCase(""))
					city = null;
				else if (!cityEditText.getText().toString().equalsIgnoreCase(""))
					city = cityEditText.getText().toString();

				if (contactState.getSelectedItemPosition() == 0)
					state = null;
				else if (contactState.getSelectedItemPosition() > 0)
					state = contactStateArray[contactState.getSelectedItemPosition()];
				if (zipcodeEditText.getText().toString().equalsIgnoreCase(""))
					zipcode = null;
				else if (!zipcodeEditText.getText().toString().equalsIgnoreCase(""))
					zipcode = zipcodeEditText.getText().toString();

				if (emailEditText.getText().toString().equalsIgnoreCase("")) {
					task.execute(getResources().getString(R.string.contact_paramter_name_facility), name, email, city,
							state, zipcode);

					onStarted();
				} else {

					if (email != null) {
						task.execute(getResources().getString(R.string.contact_paramter_name_facility), name, email,
								city, state, zipcode);
						onStarted();
					} else {
						Toast.makeText(mActivity,
								"Please provide a valid email address" + " for searching the contacts",
								Toast.LENGTH_LONG).show();
						emailEditText.setText("");
					}
				}
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void onStarted() {
		// Kept in a field so onCompleted can dismiss it; no title is shown.
		processDialog = ProgressDialog.show(mActivity, null, "Searching Contacts");
	}

	@Override
	public void onCompleted(Object theResult) {
		// The dialog is dismissed first on every path and the field cleared, so a later search
		// opens a fresh one.
		if (processDialog != null) {
			processDialog.dismiss();
			processDialog = null;
		}

		// A null result means the task produced no response; a generic error dialog is shown.
		if (theResult != null) {
			// A returncode of 1 is treated as success, and the response is then cast to
			// ContactsResponse to reach its contacts array.
			BasicResponse basicResponse = (BasicResponse) theResult;
			if (basicResponse.returncode == 1) {
				ContactsResponse contactsResponse = (ContactsResponse) basicResponse;
				if (contactsResponse.contacts.length > 0) {
					// Existing contacts were found, so the next screen works in selection mode,
					// not new-invitation mode.
					Utils.saveBoolValueForName("NEW_CONTACT_INVITATION", false);

					// Physicians and facilities share one flag value, true; patients set it to
					// false.
					if (type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_physician))
							|| type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_facility))) {

						Utils.saveBoolValueForName("NEW_CONTACT_PHYSICIAN_INVITATION", true);
					} else if (type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_person))) {
						Utils.saveBoolValueForName("NEW_CONTACT_PHYSICIAN_INVITATION", false);
					}
					List<Contact> contacts = Arrays.asList(contactsResponse.contacts);
					// Replaces the shared content container; the back stack entry lets the back
					// button return to this form.
					Fragment selectContactFragment = new SelectContactsFragment(mActivity, contacts);
					FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
					transaction.replace(R.id.id_background_powershare_image, selectContactFragment);
					transaction.addToBackStack("selectContact");
					transaction.commit();

				} else if (contactsResponse.contacts.length == 0) {
					// With no matches an invitation needs both a type and a valid email; a search
					// by name alone reaches the toast below.
					if (type != null && email != null) {
						if (type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_physician))
								|| type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_facility))) {

							Utils.saveBoolValueForName("NEW_CONTACT_PHYSICIAN_INVITATION", true);
						} else if (type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_person))) {
							Utils.saveBoolValueForName("NEW_CONTACT_PHYSICIAN_INVITATION", false);
						}
						Utils.saveBoolValueForName("NEW_CONTACT_INVITATION", true);
						// This constructor receives the type and email to invite, not a contact
						// list.
						Fragment selectContactFragment = new SelectContactsFragment(mActivity, type, email);
						FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
						transaction.replace(R.id.id_background_powershare_image, selectContactFragment);
						transaction.addToBackStack("selectContact");
						transaction.commit();
					} else

					{
						Toast.makeText(mActivity, "Please enter email as there are no records for the specified name ",
								Toast.LENGTH_LONG).show();
					}
				}

			} else {
				// On failure, a message equal to the refine-search string gets a softer alert; any
				// other message gets an error dialog and is logged.
				if (basicResponse.message.equalsIgnoreCase(getResources().getString(R.string.refined_search_message))) {
					Utils.showAlertView(mActivity, "Refine your search",
							getResources().getString(R.string.refined_search_message));
				} else {
					Utils.showErrorDialog(mActivity, basicResponse.message);
					String TAG = "Add_A_Contact_Fragment";
					// Log.wtf logs the message at the highest priority.
					Log.wtf(TAG, basicResponse.message);
				}

			}
		} else {
			Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// Changing category clears the form only when the name field has text; with an empty name,
		// other fields keep their values. Spinners also report their first selection after
		// setAdapter, which does nothing on an empty form.
		if (!nameEditText.getText().toString().equalsIgnoreCase("")) {
			clearAddContactForm();

		}

	}

	/**
	 * Empties the four text fields and skips any that are already empty; the state spinner keeps
	 * its choice.
	 */
	public void clearAddContactForm() {
		if (!nameEditText.getText().toString().equalsIgnoreCase(""))
			nameEditText.setText("");
		if (!emailEditText.getText().toString().equalsIgnoreCase(""))
			emailEditText.setText("");
		if (!cityEditText.getText().toString().equalsIgnoreCase(""))
			cityEditText.setText("");
		if (!zipcodeEditText.getText().toString().equalsIgnoreCase(""))
			zipcodeEditText.setText("");
	}

	/**
	 * Required by the listener interface; having nothing selected needs no action.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
