/*
 * Lets the user check one or more studies from a list and then opens a review screen with them.
 * Taps on rows update checkedImagesArrayList and the adapter's selected index, and the Next button
 * is enabled by the first check. On Next, if the contact has a study-tags link, a StudyTags
 * request runs and onCompleted opens ReviewDetailsFragment with the returned tags. Without that
 * link, the review screen opens at once with no tags. Both paths add the review screen to the back
 * stack, so Back returns here.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.StudyTags;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.model.StudyTag;
import com.ixnotec.powershare.model.StudyTagResponse;

import java.util.ArrayList;
import java.util.List;

public class SelectImagesFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "SelectImagesFragment";
	private PowerShareActivity mActivity;
	private Button back;
	private Button nextShareImage;
	private ListView mListView;
	private ProgressDialog processDialog;

	private SelectImagesAdapter mAdapter;

	private Contact contact;
	private List<Study> images;
	/**
	 * Study-tags link taken from the contact once, in the constructor. When it is null or empty,
	 * Next skips the tag request.
	 */
	private String url = null;
	/**
	 * Copy of the tags returned by a successful tag request, handed to the review screen.
	 */
	private ArrayList<StudyTag> imagesTagsList;
	Study checkedImage;
	/**
	 * Studies the user has checked, in tap order, handed to ReviewDetailsFragment on Next. Entries
	 * are matched to taps by study ID.
	 */
	private ArrayList<Study> checkedImagesArrayList;
	/**
	 * Copy of the caller's list; the adapter reads from this copy.
	 */
	private ArrayList<Study> imagesArrayList;
	/**
	 * Study on the row most recently tapped; onItemClick sets it before comparing IDs.
	 */
	Study image;

	/**
	 * Used when the framework re-creates the fragment; onCreateView then puts back the saved
	 * studies and contact.
	 */
	public SelectImagesFragment() {
		this(null, new ArrayList<Study>(), null);
	}

	/**
	 * Data arrives through this constructor rather than through fragment arguments. The contact
	 * must be assigned before initializeStudyTagURL runs at the end, because that method reads it.
	 */
	public SelectImagesFragment(PowerShareActivity activity, List<Study> items, Contact selectedContact) {
		mActivity = activity;
		images = items;
		contact = selectedContact;
		imagesArrayList = new ArrayList<Study>(images);
		mAdapter = new SelectImagesAdapter(this, imagesArrayList);
		checkedImagesArrayList = new ArrayList<Study>();

		// Clears the unselect flag, which is the same state onItemClick leaves after a study is
		// checked.
		Utils.saveBoolValueForName("UNSELECT_IMAGE_SHARE", false);
		url = initializeStudyTagURL();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("imagesArrayList", imagesArrayList);
		outState.putSerializable("contact", contact);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();
		if (savedInstanceState != null) {
			imagesArrayList.addAll((ArrayList<Study>) savedInstanceState.getSerializable("imagesArrayList"));
			contact = (Contact) savedInstanceState.getSerializable("contact");
			url = initializeStudyTagURL();
		}

		View contentView = inflater.inflate(R.layout.fragment_select_images, container, false);

		// Initialize ListView
		mListView = (ListView) contentView.findViewById(R.id.list_view_select_images);

		back = (Button) contentView.findViewById(R.id.btn_select_image_menu_back);
		nextShareImage = (Button) contentView.findViewById(R.id.btn_next_review_details);

		back.setOnClickListener(this);
		nextShareImage.setOnClickListener(this);
		/*
		 * Clear any previous selection and disable the Review Details Button
		 */
		if (checkedImagesArrayList.size() != 0) {
			disableReviewDetailsButton();
			checkedImagesArrayList = null;
			checkedImagesArrayList = new ArrayList<Study>();
			mAdapter = null;
			mAdapter = new SelectImagesAdapter(this, imagesArrayList);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);

		} else {
			disableReviewDetailsButton();
		}
		// checking whether the Adapter is initialized or null.
		if (mAdapter != null) {

			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);

		} else if (mAdapter == null) {

			mListView.setAdapter(null);
			disableReviewDetailsButton();
		}

		Utils.saveBoolValueForName("UNSELECT_IMAGE_SHARE", false);
		return contentView;
	}

	public void onClick(View view) {

		switch (view.getId()) {

		// Removes this screen from the back stack at once.
		case R.id.btn_select_image_menu_back:

			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;

		case R.id.btn_next_review_details:

			// Does nothing until at least one study is checked. The size is rechecked here because
			// unchecking a study does not disable the button.
			if (mActivity != null && checkedImagesArrayList.size() > 0) {

				// An empty link is treated the same as a missing one.
				if (url != null && !url.equalsIgnoreCase("")) {
					/*
					 * Creating the new Request for Study Tags
					 */
					StudyTags task = new StudyTags(this, url);
					// The result arrives in onCompleted. The progress dialog is shown right after
					// the task starts.
					task.execute();
					onStarted();

				} else {
					// There is no tag link, so the review screen opens directly with null for the
					// tags.
					Fragment reviewDetailsFragment = new ReviewDetailsFragment(mActivity, checkedImagesArrayList,
							null, contact);
					FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
					transaction.replace(R.id.id_background_powershare_image, reviewDetailsFragment);
					// Clears the image-workflow flag before the review screen opens. onCompleted
					// repeats the same transaction steps.
					Utils.saveBoolValueForName("IMAGE_STUDY_DETAILS_SHARE_IMAGE_WORKFLOW", false);
					transaction.addToBackStack("reviewDetailsSelectedImages");
					transaction.commit();
				}
			}

			break;

		}

	}

	/**
	 * Position of the last row that was checked, or -1 before any row is. Unchecking a study
	 * through a different row leaves this value unchanged; unchecking it through its own row sets
	 * it back to -1.
	 */
	private int previousPosition = -1;

	private int getPreviousPosition() {
		return previousPosition;
	}

	private void setPreviousPosition(int position) {
		previousPosition = position;
	}

	ArrayList<Study> getCheckedImagesArrayList() {
		return checkedImagesArrayList;
	}

	/**
	 * Invoked when the user taps an image row. Checks or unchecks the image
	 * and keeps the list of checked images up to date.
	 */

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (mAdapter != null && mAdapter.getItem(position) != null) {

			image = (Study) mAdapter.getItem(position);
			// Copies the ID from its getter into the public field, so the equalsIgnoreCase test
			// below compares the same values.
			image.studyID = image.getStudyID();

			// First check: the study is added, its row becomes the previous position, and Next is
			// enabled.
			if (checkedImagesArrayList.size() == 0) {

				checkedImage = (Study) mAdapter.getItem(position);
				Utils.saveBoolValueForName("UNSELECT_IMAGE_SHARE", false);
				checkedImagesArrayList.add(checkedImage);
				setPreviousPosition(position);
				mAdapter.setSelectedIndex(position);

				mAdapter.notifyDataSetChanged();
				enableReviewDetailsButton();

			} else if (checkedImagesArrayList.size() > 0) {

				/*
				 * If the user again clicks on the last checked
				 * (currentSelectedPosition(position) == previousposition) then
				 * just uncheck the image
				 */

				if (position != getPreviousPosition()) {

					// A row other than the last-checked one was tapped. If a study with the same
					// ID, ignoring case, is already checked, it is unchecked and the method
					// returns; otherwise it is added. Example: check row 0 (A), then row 3 (B),
					// then tap row 0 again. Position 0 differs from the previous position 3, so
					// the loop finds A by ID and removes it, and the previous position stays 3.
					for (int j = 0; j < checkedImagesArrayList.size(); j++) {

						Study checkedStudy = checkedImagesArrayList.get(j);
						checkedStudy.studyID = checkedStudy.getStudyID();
						if (checkedStudy.studyID.equalsIgnoreCase(image.studyID)) {

							// The flag set to true marks this tap as an uncheck of the row at
							// position.
							Utils.saveBoolValueForName("UNSELECT_IMAGE_SHARE", true);
							mAdapter.setSelectedIndex(position);
							mAdapter.notifyDataSetChanged();
							checkedImagesArrayList.remove(checkedStudy);
							return;
						}

					}
					// No study matched, so this one is checked and its row becomes the previous
					// position.
					checkedImage = (Study) mAdapter.getItem(position);
					Utils.saveBoolValueForName("UNSELECT_IMAGE_SHARE", false);
					checkedImagesArrayList.add(checkedImage);
					setPreviousPosition(position);
					mAdapter.setSelectedIndex(position);

					mAdapter.notifyDataSetChanged();

				}

				else {
					// Tapping the last-checked row again unchecks it. remove matches the study by
					// equals, not by ID.
					Utils.saveBoolValueForName("UNSELECT_IMAGE_SHARE", true);
					mAdapter.setSelectedIndex(position);
					mAdapter.notifyDataSetChanged();
					checkedImagesArrayList.remove(image);
					setPreviousPosition(-1);
				}
			}

		}

	}

	/**
	 * Shows a progress dialog while the tag request runs; onCompleted dismisses it.
	 */
	public void onStarted() {
		processDialog = ProgressDialog.show(getActivity(), null, "Getting Study Tags");
	}

	/**
	 * Handles the StudyTags result. A null result means the request gave no response, and a
	 * generic error is shown.
	 */
	public void onCompleted(Object result) {

		if (processDialog != null) {
			processDialog.dismiss();
			processDialog = null;
		}
		// A screen left while the request ran has no activity to report to.
		if (getActivity() == null) {
			return;
		}

		if (result == null) {

			Utils.showErrorDialog(getActivity(), getString(R.string.error_unexpected));
		} else {

			BasicResponse basicResponse = (BasicResponse) result;

			// A returncode of 1 means success; any other code shows the response's message. A
			// successful response with an action other than 301 does nothing.
			if (basicResponse.returncode == 1) {

				switch (basicResponse.action) {

				case Constants.ACTION_GET_STUDY_TAGS:

					// Action 301 responses carry the tag list, so the same object is read as a
					// StudyTagResponse.
					StudyTagResponse studyTagsResponse = (StudyTagResponse) result;
					Fragment reviewDetailsFragment = null;
					// An empty tag list is passed on as null, the same as the path where no tag
					// link exists.
					if (studyTagsResponse.studyTag.size() > 0) {
						imagesTagsList = new ArrayList<StudyTag>(studyTagsResponse.studyTag);
						/*
						 * Replacing the images to the Review Details Fragment
						 * with the selected Study Tags
						 */

						reviewDetailsFragment = new ReviewDetailsFragment(mActivity, checkedImagesArrayList,
								imagesTagsList, contact);

					} else if (studyTagsResponse.studyTag.size() == 0) {
						/*
						 * Replacing the images to the Review Details Fragment
						 * without Study Tags
						 */
						reviewDetailsFragment = new ReviewDetailsFragment(mActivity, checkedImagesArrayList, null,
								contact);

					}

					FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
					transaction.replace(R.id.id_background_powershare_image, reviewDetailsFragment);
					Utils.saveBoolValueForName("IMAGE_STUDY_DETAILS_SHARE_IMAGE_WORKFLOW", false);
					transaction.addToBackStack("reviewDetailsSelectedImages");
					transaction.commit();

					break;
				}
			} else {

				Utils.showErrorDialog(getActivity(), basicResponse.message);
			}

		}

	}

	/**
	 * Sets enabled, clickable and focusable together, and disableReviewDetailsButton clears all
	 * three. Both methods need onCreateView to have run first, because that is where
	 * nextShareImage is set.
	 */
	public void enableReviewDetailsButton() {

		nextShareImage.setEnabled(true);
		nextShareImage.setClickable(true);
		nextShareImage.setFocusable(true);

	}

	public void disableReviewDetailsButton() {
		nextShareImage.setEnabled(false);
		nextShareImage.setFocusable(false);
		nextShareImage.setClickable(false);

	}

	/**
	 * Returns the url of the contact's Study Tags link, or null if the contact
	 * has none.
	 */

	public String initializeStudyTagURL() {

		// Scans every link of the contact. The rel test ignores case, and if several links match,
		// the last match wins. contact.links.link is read directly, so a non-null contact must
		// carry a links array.
		String url = null;
		if (contact != null) {

			for (int i = 0; i < contact.links.link.length; i++) {

				if (contact.links.link[i].rel.equalsIgnoreCase("study tags")) {
					url = contact.links.link[i].href;
				}
			}
		}
		return url;
	}
}
