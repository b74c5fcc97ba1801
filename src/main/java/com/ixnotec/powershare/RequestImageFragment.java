/*
 * First step of requesting images from a contact: it shows the contact's name, description and
 * avatar, and collects the patient's first name, last name, birth date and gender. The constructor
 * prepares the gender adapter. onCreateView binds that adapter to the spinner and starts the
 * avatar download. onClick checks the fields in order, then enableNextTransaction passes the
 * values to RequestImageFragmentScreenTwo. A failed check shows a Toast and keeps the user on this
 * form.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.controls.DateDisplayPicker;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 * 
 */
public class RequestImageFragment extends Fragment implements View.OnClickListener {

	private String TAG = "Request_Image_Fragment";
	
	private PowerShareActivity mActivity;
	protected Contact contact;
	private PowerShareApplication mApplication;
	private Button cancel;
	private Button nextPage;
    private ImageView requestImageContactAvatar;
	private TextView requestImageContactName;
	private TextView requestImageContactDescription;
	
	private DateDisplayPicker dobView;
	EditText firstNameEditText;
	EditText lastNameEditText;
	EditText phoneEditText;
	private Spinner patientGender;
	private String firstName;
	private String lastName;
	private String gender;
	private String dob;

	/**
	 * Spinner order is index 0 Other, 1 Male, 2 Female; onClick turns the selected position back
	 * into these names by index.
	 */
	static final String[] genderArray = new String[] { "Other", "Male", "Female" };
	private ArrayList<String> genderList;
	private ArrayAdapter<String> patientGenderAdapter;

	public RequestImageFragment() {
		this(null, null);
	}

	/**
	 * Builds the gender list and adapter with the application context so they exist before
	 * onCreateView attaches them to the spinner.
	 */
	public RequestImageFragment(PowerShareActivity powerShareActivity, Contact contact) {
		mActivity = powerShareActivity;
		this.contact = contact;

		mApplication = PowerShareApplication.getInstance();
		
		genderList = new ArrayList<String>();
		// onCreateView replaces this picker with the one from the layout, and that is the one
		// onClick reads.
		dobView = new DateDisplayPicker(mApplication);
		
		genderList.addAll(Arrays.asList(genderArray));
        patientGenderAdapter = new ArrayAdapter<String>(mApplication, R.layout.spinner_item, R.id.spinnerGenderTextView, genderList);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("contact", contact);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();
		if (savedInstanceState != null) {
			contact = (Contact) savedInstanceState.getSerializable("contact");
		}

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_request_images, container, false);
		requestImageContactName = (TextView) rootView.findViewById(R.id.request_textView_contact_name);
		requestImageContactDescription = (TextView) rootView.findViewById(R.id.request_textView_contact_description);
        requestImageContactAvatar = (ImageView) rootView.findViewById(R.id.request_imageContactAvatarView);

		dobView = (DateDisplayPicker) rootView.findViewById(R.id.request_patient_BirthDateDayPicker);
		firstNameEditText = (EditText) rootView.findViewById(R.id.request_patient_first_name_edittext);
		lastNameEditText = (EditText) rootView.findViewById(R.id.request_patient_last_name_edittext);
		phoneEditText = (EditText) rootView.findViewById(R.id.request_patient_phone_number_edittext);

		patientGender = (Spinner) rootView.findViewById(R.id.request_patient_gender_spinner);

		// Open drop-down rows use spinner_drop_down_item, while the closed spinner keeps the
		// spinner_item layout given to the adapter.
		patientGenderAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		patientGender.setAdapter(patientGenderAdapter);
        // Setting Default position
		patientGender.setSelection(0);

		// Without a contact, the header texts and avatar keep their layout defaults.
		if (contact != null) {
			requestImageContactName.setText(contact.accountName);
			requestImageContactDescription.setText(contact.description);

			// Set Avatar Picture
			for (int i = 0; i < contact.links.link.length; i++) {
                // Every link whose rel is avatar, ignoring case, starts a load into the same
                // ImageView; contact.links.link must not be null.
                if (contact.links.link[i].rel.equalsIgnoreCase("avatar")) {
                    String avatarURLString = contact.links.link[i].href;

                    // The Authorization header is built from the stored user name and password
                    // unless the USER_SSO_ENABLED flag is set, in which case the stored access
                    // token is used.
                    if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                        // Ion uses this fragment's activity as its context, shows the
                        // placeholder until the image arrives, and scales the image to 85 by 85
                        // with a centre crop.
                        Ion.with(mActivity).load(avatarURLString).addHeader("Connection", "keep-alive").addHeader("Proxy-Connection", "keep-alive").addHeader("Authorization", NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName, mApplication.getCredentials().passWord)).withBitmap().resize(85, 85).centerCrop().placeholder(R.drawable.placeholder).intoImageView(requestImageContactAvatar);
                    } else {
                        Ion.with(mActivity).load(avatarURLString).addHeader("Connection", "keep-alive").addHeader("Proxy-Connection", "keep-alive").addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken)).withBitmap().resize(85, 85).centerCrop().placeholder(R.drawable.placeholder).intoImageView(requestImageContactAvatar);
                    }
				}
			}
		}

		cancel = (Button) rootView.findViewById(R.id.btn_request_menu_back);
		nextPage = (Button) rootView.findViewById(R.id.btn_request_images_next);
		
		nextPage.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onClick(View button) {
		switch (button.getId()) {
        case R.id.btn_request_menu_back:
            if (mActivity != null) {
                mActivity.getFragmentManager().popBackStackImmediate();
            }
            break;
        case  R.id.btn_request_images_next:
            if (mActivity != null) {

                // Fields are checked in order (first name, last name, then birth date), and only
                // the first empty one produces a Toast.
                if (!firstNameEditText.getText().toString().equalsIgnoreCase("")) {
                    firstName = firstNameEditText.getText().toString();
                    if (!lastNameEditText.getText().toString().equalsIgnoreCase("")) {
                        lastName = lastNameEditText.getText().toString();
                        if (!dobView.getText().toString().equalsIgnoreCase("")) {
                            dob = dobView.getText().toString();
                            // The position maps to genderArray by index, for example position 2
                            // gives Female; a position outside 0 to 2 sets no gender and does not
                            // move on.
                            if (patientGender.getSelectedItemPosition() == 1) {
                                // Set it as Male
                                gender = genderArray[1];
                                enableNextTransaction();
                            } else if (patientGender.getSelectedItemPosition() == 2) {
                                // Set it as Female
                                gender = genderArray[2];
                                enableNextTransaction();
                            } else if (patientGender.getSelectedItemPosition() == 0) {
                                // Set it as Other
                                gender = genderArray[0];
                                enableNextTransaction();
                            }

                        } else {
                            Toast.makeText(mActivity, "Please provide the valid Date of Birth for the patient", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mActivity, "Please provide the last name for the patient", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mActivity, "Please provide the first name for the patient", Toast.LENGTH_LONG).show();
                }
            }
            break;
        default:
            break;
        }
	}

	/**
	 * Replaces the shared container with the second screen, carrying the contact and the checked
	 * patient values. The transaction goes on the back stack as requestImageScreenTwo, so Back
	 * returns to this form.
	 */
	public void enableNextTransaction() {
        Fragment requestImageFragmentScreenTwo = new RequestImageFragmentScreenTwo(mActivity, contact, firstName, lastName, dob, gender);

        FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.id_background_powershare_image, requestImageFragmentScreenTwo);
        fragmentTransaction.addToBackStack("requestImageScreenTwo");
        fragmentTransaction.commit();
	}
}
