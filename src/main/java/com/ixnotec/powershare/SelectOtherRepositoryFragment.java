/*
 * Final step of an upload: shows the repositories, lets the user choose one, and uploads the
 * images with the patient details to it. The patient details and image strings arrive through the
 * constructor and are only passed on. A tap stores the chosen repository and gives the adapter the
 * tapped row and the unselect flag. The upload button does nothing until a repository is chosen.
 * UploadImages reports back through onCompleted, and on success an alert's button pops the back
 * stack to the "addImage" entry.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.UploadImages;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Repository;

import java.util.ArrayList;

public class SelectOtherRepositoryFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "SelectOtherRepositoryFragment";
	private PowerShareActivity mActivity;
	private Button back;
	private Button finalUploadImages;
	private ListView mListView;
	private ProgressDialog processDialog;
	private SelectOtherRepositoryAdapter mRepositoryAdapter;
	/**
	 * The same list object the adapter reads.
	 */
	private ArrayList<Repository> otherRepositoryNameList;
	/**
	 * Repository the user has chosen, or null when none is chosen.
	 */
	private Repository checkedOtherRepository;

	private String patientFirstName;
	private String patientLastName;
	private String patientDOB;
	private String patientGender;
	private String patientMRN;
	private String patientInstitution;
	private String patientReferringDoctor;
	private String patientBodyPart;
	private String patientStudyDescription;
	private String[] selectedMultipleBitmapString;

	/**
	 * Repository on the row most recently tapped.
	 */
	private Repository otherRepository;

	public SelectOtherRepositoryFragment() {
	}

	/**
	 * bitMapString must be non-null, because its length is read. The field ends up referring to
	 * the caller's array itself.
	 */
	public SelectOtherRepositoryFragment(PowerShareActivity activity, ArrayList<Repository> repositories, String firstName,
			String lastName, String date, String gender, String mrn, String institution, String doctor,
			String bodyPart, String description, String[] bitMapString) {
		mActivity = activity;
		otherRepositoryNameList = repositories;
		mRepositoryAdapter = new SelectOtherRepositoryAdapter(this, otherRepositoryNameList);
		patientFirstName = firstName;
		patientLastName = lastName;
		patientDOB = date;
		patientGender = gender;
		patientMRN = mrn;
		patientInstitution = institution;
		patientReferringDoctor = doctor;
		patientBodyPart = bodyPart;
		patientStudyDescription = description;
		selectedMultipleBitmapString = new String[bitMapString.length];
		selectedMultipleBitmapString = bitMapString;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The chosen images are too large for the saved state, so a re-created upload screen
			// goes back to choosing them.
			getFragmentManager().popBackStack("addPatientInformationWithImage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return null;
		}

		View contentView = inflater.inflate(R.layout.fragment_other_repository, container, false);

		// Initialize ListView
		mListView = (ListView) contentView.findViewById(R.id.list_view_other_repositories);

		back = (Button) contentView.findViewById(R.id.btn_select_other_repository_back);
		finalUploadImages = (Button) contentView.findViewById(R.id.btn_upload_other_repositories_final);

		back.setOnClickListener(this);
		finalUploadImages.setOnClickListener(this);

		// The constructor always creates the adapter, so this test always passes.
		if (mRepositoryAdapter != null) {
			mListView.setAdapter(mRepositoryAdapter);
		}

		mListView.setOnItemClickListener(this);
		return contentView;

	}

	/**
	 * Invoked when the user taps a repository row. Checks the tapped
	 * repository, or unchecks it if it was already checked.
	 */

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Repositories are matched by id. Tapping the chosen one again clears the choice and sets
		// the flag so its row redraws unchecked. Tapping any other repository replaces the choice,
		// since only one can be chosen at a time.
		if (mRepositoryAdapter != null) {
			otherRepository = (Repository) mRepositoryAdapter.getItem(position);
			if (checkedOtherRepository != null && checkedOtherRepository.id == otherRepository.id) {
				if (checkedOtherRepository.id == otherRepository.id) {

					Utils.saveBoolValueForName("UNSELECT_OTHER_REPOSITORY", true);
					checkedOtherRepository = null;
					mRepositoryAdapter.setSelectedIndex(position);
					mRepositoryAdapter.notifyDataSetChanged();
				}
			} else {
				Utils.saveBoolValueForName("UNSELECT_OTHER_REPOSITORY", false);
				checkedOtherRepository = otherRepository;
				mRepositoryAdapter.setSelectedIndex(position);
				mRepositoryAdapter.notifyDataSetChanged();
			}
		}
	}

	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.btn_select_other_repository_back:

			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;

		case R.id.btn_upload_other_repositories_final:

			// Needs a chosen repository. The patient details, the image strings, false and the
			// chosen repository are all passed to UploadImages.
			if (mActivity != null && checkedOtherRepository != null) {

				/*
				 * Creating the new Request for Image Upload
				 */
				UploadImages task = new UploadImages(this, patientFirstName, patientLastName, patientDOB, patientGender,
						patientMRN, patientInstitution, patientReferringDoctor, patientBodyPart,
						patientStudyDescription, selectedMultipleBitmapString, false, checkedOtherRepository);
				// The result arrives in onCompleted. The progress dialog is shown right after the
				// task starts.
				task.execute();
				onStarted();
			}

			break;

		}

	}

	/**
	 * Used by the success alert. It pops back to the "addImage" back-stack entry;
	 * POP_BACK_STACK_INCLUSIVE removes that entry too, along with every entry above it.
	 */
	private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface arg0, int id) {

			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate("addImage", mActivity.getFragmentManager().POP_BACK_STACK_INCLUSIVE);
			}

		}

	};

	/**
	 * Shows a progress dialog while the upload runs; onCompleted dismisses it.
	 */
	public void onStarted() {
		processDialog = ProgressDialog.show(getActivity(), null, "Uploading Images to the selected Repository");

	}

	/**
	 * A null result means the upload gave no response, and a generic error is shown. A returncode
	 * of 1 means success.
	 */
	public void onCompleted(Object result) {

		if (processDialog != null) {
			processDialog.dismiss();
			processDialog = null;
		}

		if (result == null) {

			Utils.showErrorDialog(getActivity(), getString(R.string.error_unexpected));
		} else {

			BasicResponse uploadResponse = (BasicResponse) result;

			if (uploadResponse.returncode == 1) {

				// Show alert, then pop back to the image upload page
				Utils.showCustomizedAlertViewWithListener(mActivity, "Uploading Images", "Image Uploaded Successfully",
						CustomizedOnClickListener);

			} else {
				// Any other return code shows the message from the response.
				Utils.showErrorDialog(getActivity(), uploadResponse.message);
			}
		}
	}
}
