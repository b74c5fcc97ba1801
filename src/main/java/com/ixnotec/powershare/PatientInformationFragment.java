/*
 * Collects patient demographics and study details for the selected images and passes them to a
 * RepositoryFragment pushed onto the back stack. The upload button requires first name, last name
 * and birth date in that order, and shows a toast for the first one missing. enableNextTransaction
 * turns each empty optional field into null and builds the next fragment. modifyFormat rewrites
 * the birth date as a digits-only string before it is passed on.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixnotec.powershare.controls.DateDisplayPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PatientInformationFragment extends Fragment implements View.OnClickListener {

	private PowerShareActivity mActivity = null;
	private PowerShareApplication mApplication = null;
	private String TAG = "PatientInformationFragment";
	
	private Spinner patientGender = null;
	private ArrayAdapter<String> patientGenderAdapter = null;
	private ArrayList<String> genderList = null;
	/**
	 * Order matters: spinner positions 0, 1 and 2 map to these entries, and onCreateView
	 * preselects position 0, "Other".
	 */
	static final String[] genderArray = new String[] {"Other","Male","Female"};
	private String selectedMultipleBitmapString[] = null;
	
	
	private Button upload = null;
	EditText firstNameEditText = null;
	EditText lastNameEditText = null;
	private DateDisplayPicker dobView = null;
	EditText patientMRN = null;
	EditText patientInstitution = null;
	EditText patientDoctor = null;
	EditText patientBodyPart = null;
	EditText patientDescription = null;
	
	
	private String patientMRNString= null;
	private String patientInstitutionString = null;
	private String patientBodyPartString = null;
	private String patientStudyDescription = null;

	private String firstName = null;
	private String lastName = null;
	private String dob = null;
	private String gender = null;
	private Button cancel;
	private String patientReferring = null;

	
	

	public PatientInformationFragment() {
	}

	public PatientInformationFragment(
			PowerShareActivity activity, String[] selectedBitmapString) {
		this.mActivity = activity;
		mApplication = PowerShareApplication.getInstance();
		genderList = new ArrayList<String>();
		// This instance is replaced in onCreateView by the picker inflated from the layout.
		dobView = new DateDisplayPicker(mApplication);
		genderList.addAll(Arrays.asList(genderArray));
		// Built once with the application context and reattached to the new spinner on every
		// onCreateView.
		patientGenderAdapter = new ArrayAdapter<String>(mApplication, R.layout.spinner_item,R.id.spinnerGenderTextView,genderList);
		selectedMultipleBitmapString = new String[selectedBitmapString.length];
		selectedMultipleBitmapString=selectedBitmapString;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The chosen images are too large for the saved state, so a re-created upload screen
			// goes back to choosing them.
			getFragmentManager().popBackStack("addPatientInformationWithImage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return null;
		}
		View contentView = inflater.inflate(
				R.layout.fragment_patient_information, container, false);
		dobView = (DateDisplayPicker) contentView.findViewById(R.id.patient_information_BirthDateDayPicker);
		firstNameEditText = (EditText) contentView.findViewById(R.id.patient_information_first_name_edittext);
		lastNameEditText = (EditText) contentView.findViewById(R.id.patient_information_last_name_edittext);
		patientMRN = (EditText) contentView.findViewById(R.id.patient_information_mrn_edittext);
		patientInstitution = (EditText) contentView.findViewById(R.id.patient_information_institution_edittext);
		patientDoctor = (EditText) contentView.findViewById(R.id.patient_information_doctor_edittext);
		patientBodyPart = (EditText) contentView.findViewById(R.id.patient_information_body_part_edittext);
		patientDescription = (EditText) contentView.findViewById(R.id.patient_information_description_edittext);
		patientGender = (Spinner) contentView.findViewById(R.id.patient_information_gender_spinner);
		patientGenderAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		patientGender.setAdapter(patientGenderAdapter);
		patientGender.setSelection(0);
		cancel = (Button) contentView.findViewById(R.id.btn_patient_information_menu_back);
		upload = (Button) contentView.findViewById(R.id.button_upload_patient_information);
		upload.setOnClickListener(this);
		cancel.setOnClickListener(this);						
		return contentView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_patient_information_menu_back:
			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;

		case R.id.button_upload_patient_information:
			if (mActivity != null) {
				// The checks are nested, so only the first missing field is reported. An
				// empty-string comparison means a field holding only spaces still passes.
				if (!firstNameEditText.getText().toString().equalsIgnoreCase("")) {
					firstName=firstNameEditText.getText().toString();
					if (!lastNameEditText.getText().toString().equalsIgnoreCase("")) {
						lastName=lastNameEditText.getText().toString();
						if (!dobView.getText().toString().equalsIgnoreCase("")) {
							this.dob=dobView.getText().toString();
							// modifyFormat overwrites this.dob, so the value handed to the next
							// fragment is the digits-only form, not the text shown in the picker.
							modifyFormat(this.dob);
							// The branches cover positions 0 to 2; any other position, such as -1
							// when nothing is selected, leads to no transition.
							if(patientGender.getSelectedItemPosition()==1){
								gender=genderArray[1];
								enableNextTransaction();
							}
							else if(patientGender.getSelectedItemPosition()==2){
								gender=genderArray[2];
								enableNextTransaction();
							}
							else if(patientGender.getSelectedItemPosition()==0){
								gender=genderArray[0];
								enableNextTransaction();
								}
						}
						else {
							Toast.makeText(mActivity, "Please provide the valid Date of Birth for the patient", Toast.LENGTH_LONG).show();
						}
					}
						else {
							Toast.makeText(mActivity, "Please provide the last name for the patient", Toast.LENGTH_LONG).show();
						}
					}
				else {
						Toast.makeText(mActivity, "Please provide the first name for the patient", Toast.LENGTH_LONG).show();
					}
				}
			break;
		}
	}

	public void enableNextTransaction(){
	// Each optional field that is left empty is passed on as null rather than as an empty string.
	if (!patientMRN.getText().toString().equalsIgnoreCase("")) {
		patientMRNString=patientMRN.getText().toString();
	}
	else{
		patientMRNString=null;
	}	
	if(!patientInstitution.getText().toString().equalsIgnoreCase("")){
		patientInstitutionString = patientInstitution.getText().toString();
	}
	else{
			patientInstitutionString = null;
		}
	if(!patientDoctor.getText().toString().equalsIgnoreCase(""))
	{
		patientReferring = patientDoctor.getText().toString();
	}
	else{
		patientReferring = null;
	}
	if(!patientBodyPart.getText().toString().equalsIgnoreCase(""))
	{
		patientBodyPartString = patientBodyPart.getText().toString();
	}
	else{
		patientBodyPartString = null;
	}
	if(!patientDescription.getText().toString().equalsIgnoreCase(""))
	{
		patientStudyDescription = patientDescription.getText().toString();
	}
	else{
		patientStudyDescription = null;
	}
	Fragment repositoryFragment = new RepositoryFragment(mActivity, firstName ,lastName,dob,gender,patientMRNString,patientInstitutionString,patientReferring,patientBodyPartString, patientStudyDescription, selectedMultipleBitmapString);
	FragmentTransaction transaction = mActivity
			.getFragmentManager().beginTransaction();
	// Replaces the image container; the "selectRepository" back-stack entry lets Back return to
	// this form with its fields.
	transaction.replace(R.id.id_background_powershare_image,
			repositoryFragment);
	transaction.addToBackStack("selectRepository");
	transaction.commit();
}

	/**
	 * Converts MM/dd/yyyy to yyyyMMdd digits: "03/15/1990" parses, is reformatted with the new
	 * pattern to "1990/03/15", and becomes "19900315" once the slashes are stripped. Null or empty
	 * input leaves dob unchanged.
	 */
	public void modifyFormat(String oldFormat){
		if(oldFormat!=null && !oldFormat.equalsIgnoreCase("")){
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date dateOldformat = null;
		String newDate = null;
		try {
			dateOldformat = sdf.parse(oldFormat);
			// Reuses the same formatter for output by swapping its pattern after parsing.
			sdf.applyPattern("yyyy/MM/dd");
			newDate = sdf.format(dateOldformat);
		} catch (ParseException e) {
			Log.w(TAG, e);
		}
		this.dob = newDate.replaceAll("\\/", "");
	}
}
}
