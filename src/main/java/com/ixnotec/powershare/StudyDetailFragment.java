/*
 * Shows the full details of one study chosen elsewhere. The constructor stores the study and a
 * one-element list holding it. onCreateView binds the views and starts a StudyDetails request for
 * the study's href, then shows a progress dialog. onCompleted dismisses that dialog, fills the
 * text fields from the reply and loads a thumbnail. The View button acts only after the reply has
 * been stored, while Share needs only a non-empty study ID. Both buttons replace the shared
 * container with a new fragment and add that change to the back stack.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.StudyDetails;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.model.StudyDetailResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;

/**
 * Implements IAsyncTaskListener so the StudyDetails task built with this fragment can report back
 * through onCompleted.
 */
public class StudyDetailFragment extends Fragment implements View.OnClickListener, IAsyncTaskListener {
	
	private TextView studyDetailsPatientName;
	private TextView studyDetailsPatientDOB;
	private TextView studyDetailsPatientMRN;
	private TextView studyDetailsDescription;
	private TextView studyDetailsModality;
	private TextView studyDetailsStudyDate;
	private TextView studyDetailsInstitution;
	private TextView studyDetailsAccessionNumber;
	private TextView studyDetailsBodyPart;
	private TextView studyDetailsReferringPhysician;
	private TextView studyDetailsUploadDate;
	private TextView studyDetailsReportContent;
	
	private Button back;
	private Button viewImage;
	private Button shareImage;
	/**
	 * Kept as a field because onCompleted looks up a view in it after the reply arrives, long
	 * after onCreateView returned.
	 */
	protected View contentView;
	private ProgressDialog processDialog;
	protected PowerShareActivity mActivity;
	private PowerShareApplication mApplication;
	protected String url;
	/**
	 * Reply from the details service; stays null until onCompleted casts a non-null result, and
	 * the View button does nothing while it is null.
	 */
	private StudyDetailResponse studyDetailResponse;
	/**
	 * The study passed in: its href drives the request, its thumbnail URL feeds the image, and its
	 * ID gates both navigation buttons.
	 */
	private Study actualStudy;
	private String TAG = "StudyDetailsFragment";
	private ImageView imageView;
	/**
	 * Holds just actualStudy, added once in the constructor and put back by onCreate after a
	 * re-creation, because the share screen takes a list of studies.
	 */
	private ArrayList<Study> imagesArrayList;


	public StudyDetailFragment() {
		this(null, null);
	}

	// Constructor
	public StudyDetailFragment(PowerShareActivity activity, Study study) {
		this.mActivity = activity;
		this.actualStudy = study;
		this.imagesArrayList = new ArrayList<Study>();
		imagesArrayList.add(actualStudy);
		this.mApplication = PowerShareApplication.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			actualStudy = (Study) savedInstanceState.getSerializable("actualStudy");
			imagesArrayList.set(0, actualStudy);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("actualStudy", actualStudy);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();

		contentView = inflater.inflate(R.layout.fragment_study_details,
				container, false);
		this.studyDetailsPatientName = (TextView) contentView
				.findViewById(R.id.study_details_textView_patient_name);
		this.studyDetailsPatientDOB = (TextView) contentView
				.findViewById(R.id.study_details_textView_patient_dob);
		this.studyDetailsPatientMRN = (TextView) contentView
				.findViewById(R.id.study_details_textView_mrn);
		this.studyDetailsDescription = (TextView) contentView
				.findViewById(R.id.study_details_textView_procedure);
		this.studyDetailsModality = (TextView) contentView
				.findViewById(R.id.study_details_textView_modality);
		this.studyDetailsStudyDate = (TextView) contentView
				.findViewById(R.id.study_details_textView_studydate);
		this.studyDetailsInstitution = (TextView) contentView
				.findViewById(R.id.study_details_textView_institution);
		this.studyDetailsAccessionNumber = (TextView) contentView
				.findViewById(R.id.study_details_textView_accession);
		this.studyDetailsBodyPart = (TextView) contentView
				.findViewById(R.id.study_details_textView_bodypart);
		this.studyDetailsReferringPhysician = (TextView) contentView
				.findViewById(R.id.study_details_textView_referring);
		this.studyDetailsUploadDate = (TextView) contentView
				.findViewById(R.id.study_details_textView_uploaddate);
		this.studyDetailsReportContent = (TextView) contentView
				.findViewById(R.id.study_details_textView_report_content);

		
		this.back = (Button) contentView
				.findViewById(R.id.btn_study_details_menu_back);
		this.shareImage = (Button) contentView
				.findViewById(R.id.btn_share_studydetails);
		this.viewImage = (Button) contentView
				.findViewById(R.id.btn_view_imagedetails);
		this.imageView = (ImageView) contentView
				.findViewById(R.id.studyDetails_imageThumbView);

		this.back.setOnClickListener(this);
		this.shareImage.setOnClickListener(this);
		this.viewImage.setOnClickListener(this);

		// Make service call and get the study details
		StudyDetails task = new StudyDetails(this);
		// The reply comes back through onCompleted; onStarted is called here so the progress
		// dialog covers the time the request runs.
		task.execute(actualStudy.href);
		onStarted();

		return contentView;
	}

	@Override
	public void onClick(View view) {
		String actualStudyID = null;
		Fragment fragment = null;

		switch (view.getId()) {
		case R.id.btn_study_details_menu_back:
			if (this.mActivity != null) {
				// popBackStackImmediate pops the latest back-stack entry at once instead of
				// scheduling it.
				this.mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;
		case R.id.btn_share_studydetails:
			if (actualStudy != null)
				actualStudyID = actualStudy.getStudyID();
			else
				Toast.makeText(mApplication,
						"There is no valid study which could be shared.",
						Toast.LENGTH_LONG).show();
			// A null or empty ID skips navigation; when actualStudy was null the toast above is
			// the only feedback.
			if (actualStudyID != null
					&& !actualStudyID.equalsIgnoreCase("")) {
				fragment = new SelectContactsShareImageFragment(mActivity,
						this.imagesArrayList);
				FragmentManager fm = mActivity.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.id_background_powershare_image, fragment);
				// The back-stack name lets Back in the share screen return to this fragment.
				ft.addToBackStack("shareStudyDetails");
				ft.commit();
			}
			break;

		case R.id.btn_view_imagedetails:
			// Taps before the details reply has been stored are ignored, so the image screen opens
			// only after loading.
			if (studyDetailResponse != null) {
				if (actualStudy != null)
					actualStudyID = actualStudy.getStudyID();
				else
					Toast.makeText(mApplication,
							"There is no valid image for this study.",
							Toast.LENGTH_LONG).show();
				// Unlike Share, a missing or empty ID here also shows a toast.
				if (actualStudyID != null
						&& !actualStudyID
								.equalsIgnoreCase("")) {

					// Start another fragment called image view fragment
					fragment = new ImageViewFragment(mActivity, actualStudy);
					FragmentManager fm = mActivity.getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.id_background_powershare_image, fragment);
					ft.addToBackStack("viewImageDetails");
					ft.commit();
				} else
					Toast.makeText(mApplication,
							"There is no valid image for this study.",
							Toast.LENGTH_LONG).show();
			}
			break;
		}

	}

	@Override
	public void onStarted() {
		// Kept in processDialog so onCompleted can dismiss it; the activity is the context because
		// a dialog needs a window.
		processDialog = ProgressDialog.show(mActivity, null,
				"Getting Study Details");

	}

	@Override
	public void onCompleted(Object result) {

		// Dismissed and cleared before any parsing, so it closes on the success, error and
		// exception paths alike.
		if (processDialog != null) {
			processDialog.dismiss();
			processDialog = null;
		}

		// A null result skips parsing and falls to the generic unexpected-error dialog at the end.
		if (result != null) {
			try {
				// A result of any other type throws ClassCastException here, which the catch below
				// logs and shows as an error dialog.
				this.studyDetailResponse = (StudyDetailResponse) result;
				// Only returncode 1 fills the screen; any other code shows the reply's message in
				// an error dialog.
				if (this.studyDetailResponse.returncode == 1) {
					if (studyDetailResponse.study != null) {
						if (studyDetailResponse.study.patient != null) {
							// With both names the view shows "first last", e.g. "A" and "B" become
							// "A B"; only a last name shows it alone, and neither name shows empty
							// text. A first name without a last name matches neither branch and
							// leaves the view as inflated.
							if (studyDetailResponse.study.patient.firstName != null
									&& studyDetailResponse.study.patient.lastName != null)
								studyDetailsPatientName
										.setText(studyDetailResponse.study.patient.firstName
												.concat(" "
														+ studyDetailResponse.study.patient.lastName));
							else if (studyDetailResponse.study.patient.firstName == null) {
								if (studyDetailResponse.study.patient.lastName != null)
									studyDetailsPatientName
											.setText(studyDetailResponse.study.patient.lastName);
								else
									studyDetailsPatientName
											.setText("");
							}
							// Each field below follows the same rule: a null value sets empty
							// text, so stale text never remains.
							if (studyDetailResponse.study.patient.birthDate != null)
								studyDetailsPatientDOB
										.setText(studyDetailResponse.study.patient.birthDate);
							else
								studyDetailsPatientDOB
										.setText("");

							if (studyDetailResponse.study.patient.mrn != null)
								studyDetailsPatientMRN
										.setText(studyDetailResponse.study.patient.mrn);
							else
								studyDetailsPatientMRN
										.setText("");

						}
						
						// Credentials come from the application object so the image request
						// carries the same authorization as the API calls.
						final String userName = mApplication.getCredentials().userName;
						final String password = mApplication.getCredentials().passWord;
						final String thumbnailUrl = actualStudy.thumbnail;
						// Ion fetches the thumbnail asynchronously from the URL on the passed-in
						// study, not from the reply, sends a header built by NetworkUtils, and
						// shows the placeholder until an 85 by 85 centre-cropped bitmap is set.
						Ion.with(mApplication)
								.load(thumbnailUrl)
								.addHeader("Connection", "keep-alive")
								.addHeader("Proxy-Connection", "keep-alive")
								.addHeader("Accept", "image/png")
								.addHeader("Authorization",NetworkUtils.generateAuthHeader(userName, password))
								.withBitmap().resize(85, 85).centerCrop()
								.placeholder(R.drawable.placeholder)
								.intoImageView(imageView);						
						if (studyDetailResponse.study.description != null)
							studyDetailsDescription
									.setText(studyDetailResponse.study.description);
						else
							studyDetailsDescription
							.setText("");
						if (studyDetailResponse.study.modality != null)
							studyDetailsModality.setText(studyDetailResponse.study.modality);
						else
							studyDetailsModality
									.setText("");
						if (studyDetailResponse.study.studyDate != null)
							studyDetailsStudyDate
									.setText(studyDetailResponse.study.studyDate);
						else
							studyDetailsStudyDate
									.setText("");
						if (studyDetailResponse.study.institution != null)
							studyDetailsInstitution
									.setText(studyDetailResponse.study.institution);
						else
							studyDetailsInstitution
									.setText("");
						if (studyDetailResponse.study.accessionNumber != null)
							studyDetailsAccessionNumber
									.setText(studyDetailResponse.study.accessionNumber);
						else
							studyDetailsAccessionNumber
									.setText("");
						if (studyDetailResponse.study.bodyPart != null)
							studyDetailsBodyPart.setText(studyDetailResponse.study.bodyPart);
						else
							studyDetailsBodyPart
									.setText("");
						if (studyDetailResponse.study.uploadDate != null)
							studyDetailsUploadDate
									.setText(studyDetailResponse.study.uploadDate);
						else
							studyDetailsUploadDate
									.setText("");
						((TextView) contentView
								.findViewById(R.id.study_details_textView_referring))
								.setText(studyDetailResponse.study.referring);
						if (studyDetailResponse.study.referring != null)
							studyDetailsReferringPhysician
									.setText(studyDetailResponse.study.referring);
						else
							studyDetailsReferringPhysician
									.setText("");
						// The report text is set only when a report exists; otherwise the view
						// keeps its layout text.
						if (studyDetailResponse.study.report != null) {
							studyDetailsReportContent
									.setText(studyDetailResponse.study.report.getContents());
						}
					}

					else
						Toast.makeText(mActivity,
								"There is no valid data for the details of this study.",
								Toast.LENGTH_LONG).show();
				} else
					Utils.showErrorDialog(getActivity(),
							this.studyDetailResponse.message);
			} catch (Exception ex) {
				// The full exception goes to the log, while the user sees only its message.
				Log.w(TAG, ex);
				Utils.showErrorDialog(mActivity,
						ex.getMessage());
			}
		} else
			Utils.showErrorDialog(getActivity(),
					getString(R.string.error_unexpected));

	}
}
