/*
 * Takes the patient details and image list gathered on earlier screens and lets the user either
 * upload them to their own repository or fetch the list of other repositories to choose from.
 * onClick sets isMyRepository and starts UploadImages or Other_Repositories, then onStarted picks
 * the progress text from that flag, so the flag must be set before onStarted runs. onCompleted
 * closes the dialog and acts on the response's action code. A repository list opens
 * SelectOtherRepositoryFragment with the same patient data, and a finished upload shows an alert
 * that unwinds the back stack.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.Other_Repositories;
import com.ixnotec.powershare.api.UploadImages;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Repository;
import com.ixnotec.powershare.model.RepositoryResponse;

import java.util.ArrayList;

/**
 * A fragment for choosing the repository the selected images are uploaded to
 */

public class RepositoryFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener {

	private String TAG = "RepositoryFragment";

	private PowerShareActivity mActivity;
    /**
     * One-letter gender code derived in onCreateView and sent instead of patientGender; it stays
     * null when the gender is not Male, Female or Other.
     */
    String enteredGender;

    private String firstName;
    private String lastName;
    private String patientDob;
    private String patientGender;
    private String patientMRN;
    private String patientInstitution;
    private String patientReferringDoctor;
    private String patientBodyPart;
    private String patientStudyDescription;
    private String[] selectedMultipleBitmapString;

    private Button myRepository;
    private Button otherRepository;
	private Button cancelRepository;
	/**
	 * Records which request was started last; onStarted reads it to choose the progress message.
	 */
	private boolean isMyRepository;

    private ProgressDialog processDialog;

    private ArrayList<Repository> repositoryNamesList;
	/**
	 * Alert button handler after a successful upload: it pops every back-stack entry down to and
	 * including the one named addImage, which returns to the screen shown before that entry was
	 * added.
	 */
	private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int id) {
			if (mActivity != null) {
                mActivity.getFragmentManager().popBackStackImmediate("addImage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	};

	public RepositoryFragment() {
	}

	/**
	 * selectedImageBitmap must not be null, because its length is read.
	 */
	public RepositoryFragment(PowerShareActivity powershareActivity, String firstNameString, String lastNameString, String dobString, String genderString, String mrnString, String institutionString, String referringDoctorString, String bodyPartString, String descriptionString, String[] selectedImageBitmap) {

		mActivity = powershareActivity;
		firstName = firstNameString;
		lastName = lastNameString;
		patientDob = dobString;
		patientGender = genderString;
		patientMRN = mrnString;
		patientInstitution = institutionString;
		patientReferringDoctor = referringDoctorString;
		patientBodyPart = bodyPartString;
		patientStudyDescription = descriptionString;

		selectedMultipleBitmapString = new String[selectedImageBitmap.length];
		// After this assignment the field refers to the caller's array itself, not to the array
		// allocated on the line above.
		selectedMultipleBitmapString = selectedImageBitmap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The chosen images are too large for the saved state, so a re-created upload screen
			// goes back to choosing them.
			getFragmentManager().popBackStack("addPatientInformationWithImage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_repository_selection, container, false);

		myRepository = (Button) rootView.findViewById(R.id.btn_my_repository);
        otherRepository = (Button) rootView.findViewById(R.id.btn_other_repository);
        cancelRepository = (Button) rootView.findViewById(R.id.btn_upload_repository_cancel);

		myRepository.setOnClickListener(this);
        otherRepository.setOnClickListener(this);
		cancelRepository.setOnClickListener(this);

        // Map the gender name to its one-letter code
        if (patientGender.equalsIgnoreCase("Male")) {
            // The comparisons ignore case, so female yields F; patientGender must not be null or
            // the first comparison throws.
            enteredGender = "M";
        } else if (patientGender.equalsIgnoreCase("Female")) {
            enteredGender = "F";
        }else if (patientGender.equalsIgnoreCase("Other")) {
            enteredGender = "O";
        }

		return rootView;
	}

	@Override
	public void onClick(View button) {

		switch (button.getId()) {
        case R.id.btn_upload_repository_cancel:
            if (mActivity != null) {
                mActivity.getFragmentManager().popBackStackImmediate();
            }
            break;
        case R.id.btn_my_repository:
			isMyRepository = true;
			// Stores true under MY_REPOSITORY through Utils before the upload starts.
			Utils.saveBoolValueForName("MY_REPOSITORY", isMyRepository);
			// The upload receives the one-letter enteredGender rather than the full gender name,
			// together with every selected image string.
			UploadImages serverRequest = new UploadImages(RepositoryFragment.this, firstName, lastName, patientDob, enteredGender, patientMRN, patientInstitution, patientReferringDoctor, patientBodyPart, patientStudyDescription, selectedMultipleBitmapString, isMyRepository);
			serverRequest.execute();
			this.onStarted();
            break;
        case R.id.btn_other_repository:
            // Cleared before onStarted so the progress text describes fetching the list rather
            // than an upload.
            isMyRepository = false;
            Other_Repositories serverRequest_otherRepository = new Other_Repositories(RepositoryFragment.this);
            serverRequest_otherRepository.execute();
            this.onStarted();
            break;
        default:
            break;
        }
	}

	@Override
	public void onStarted() {
		// start progress bar
        if (isMyRepository) {
            processDialog = ProgressDialog.show(this.getActivity(), null, "Uploading Images to My Repository");
        } else {
            processDialog = ProgressDialog.show(this.getActivity(), null, "Getting List of Other Repositories");
        }
	}

	@Override
	public void onCompleted(Object result) {
		// stop progress bar
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        // A null result shows the generic error and leaves the screen unchanged.
        if (result == null) {
            Utils.showErrorDialog(this.getActivity(), this.getString(R.string.error_unexpected));
        } else {
            BasicResponse basicResponse = (BasicResponse)result;
            if (basicResponse.returncode ==1){

                // The action code decides how the response is read; codes other than the two
                // handled here are ignored with no message.
                switch (basicResponse.action) {
                    // list of other repositories
                    case Constants.ACTION_GET_OTHER_REPOSITORIES:
                        // This branch treats the response as a RepositoryResponse; its
                        // repositories are copied into a new list that is handed to the next
                        // fragment.
                        RepositoryResponse repositoryResponse = (RepositoryResponse)basicResponse;

                        if (repositoryResponse.repositories.size() > 0) {
                            // Populate List

                            repositoryNamesList = new ArrayList<>(repositoryResponse.repositories);

                            Fragment selectOtherRepositoryFragment = new SelectOtherRepositoryFragment(mActivity, repositoryNamesList, firstName, lastName, patientDob, enteredGender, patientMRN, patientInstitution, patientReferringDoctor, patientBodyPart, patientStudyDescription, selectedMultipleBitmapString);

                            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.id_background_powershare_image, selectOtherRepositoryFragment);
                            // Added to the back stack under selectOtherRepositoryList, so Back
                            // from the list returns here.
                            fragmentTransaction.addToBackStack("selectOtherRepositoryList");
                            fragmentTransaction.commit();

                        } else {
                            // No repositories to display
                            Toast.makeText(mActivity, "There are no records for other repositories", Toast.LENGTH_LONG).show();
                        }
                        break;
                    // images uploaded
                    case Constants.ACTION_UPLOAD_IMAGES_MY_REPOSITORY:
                        Utils.showCustomizedAlertViewWithListener(mActivity, "Uploading Images", "Image Uploaded Successfully", CustomizedOnClickListener);
                        break;
                    default:
                        break;
                }
            } else {
                // A failed response is logged at wtf level with the server message, and the same
                // message is shown in an error dialog.
                Log.wtf(TAG, basicResponse.message);
                Utils.showErrorDialog(this.getActivity(), basicResponse.message);
            }
        }
	}
}
