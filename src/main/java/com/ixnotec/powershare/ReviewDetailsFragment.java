/*
 * Review step before sharing studies with a contact: it lists the selected studies, optionally
 * lists study tags the user can toggle, and offers a copy checkbox and a share button. The
 * constructor saves named flags through Utils recording whether the contact is a group and whether
 * tags were supplied. onCreateView reads the STUDY_TAGS flag back to show or hide the tag list.
 * Share collects one study ID per selected study and starts an ImagesShared task with the contact,
 * the copy choice and the IDs. onStarted shows a progress dialog; onCompleted dismisses it, then
 * opens SharedImageFragment on success or shows an alert or error.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.ImagesShared;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.ImagesSharedResponse;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.model.StudyTag;

import java.util.ArrayList;

public class ReviewDetailsFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private PowerShareActivity mActivity;
    private SelectImagesAdapter mAdapter;
    private SelectImagesTagsAdapter mTagsAdapter;
    private StudyTag imageTag;
    private ListView mListView;
    private ListView mListViewImagesTags;
    private StudyTag checkedImageTag;
    private Contact selectedContact;
    private ArrayList<Study> selectedImagesArrayList;
    /**
     * True exactly when a tag list was passed to the constructor.
     */
    private boolean isImageTags;
    private ArrayList<StudyTag> imageTagsArrayList;
    /**
     * Created only when tags were supplied; onItemClick reaches it only through a non-null
     * mTagsAdapter, which holds in the same case.
     */
    private ArrayList<StudyTag> checkedImageTagsArrayList;
    private Button back;
    private Button shareImage;
    private TextView addImageTags;
    private CheckBox copyCheck;
    /**
     * Mirrors the copy checkbox; false until the user checks it.
     */
    boolean copyCheckCondition = false;
    private ProgressDialog processDialog;
    /**
     * Position of the tag most recently added; it starts at 0, is not updated when a tag is removed
     * through another row, and is reset to -1 when that tag is removed through its own row.
     */
    private int previousPositionImageTag;
    /**
     * Parallel to selectedImagesArrayList: slot i holds the ID of study i.
     */
    private int[] selectedImageStudyIDArray;
    private final static String TAG = "Review_Details_Fragment";



    public ReviewDetailsFragment() {
    }

    public ReviewDetailsFragment(PowerShareActivity activity, ArrayList<Study> selectedImagesArrayList, ArrayList<StudyTag> imageTagsArrayList,
                                 Contact contact) {
        this.mActivity = activity;
        this.selectedImagesArrayList = selectedImagesArrayList;
        this.selectedContact = contact;
        // The contact must not be null; its type is compared case-insensitively to "GROUP".
        if (selectedContact.type.equalsIgnoreCase("GROUP")) {
            Utils.saveBoolValueForName("SETTING_IS_SELECTED_CONTACT_TYPE_GROUP", true);
        } else {
            Utils.saveBoolValueForName("SETTING_IS_SELECTED_CONTACT_TYPE_GROUP", false);
        }

        // A null tag list means no tags: the adapter stays null and the flag is saved as false.
        if (imageTagsArrayList != null) {
            this.isImageTags = true;
            this.imageTagsArrayList = imageTagsArrayList;
            this.checkedImageTagsArrayList = new ArrayList<StudyTag>();
            mTagsAdapter = new SelectImagesTagsAdapter(this, this.imageTagsArrayList);
            Utils.saveBoolValueForName("STUDY_TAGS", true);
        } else {
            this.isImageTags = false;
            mTagsAdapter = null;
            Utils.saveBoolValueForName("STUDY_TAGS", false);
        }
        // One study ID per selected study, filled in when sharing
        this.selectedImageStudyIDArray = new int[selectedImagesArrayList.size()];

        this.mAdapter = new SelectImagesAdapter(this, this.selectedImagesArrayList, true);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedImagesArrayList", selectedImagesArrayList);
        outState.putSerializable("imageTagsArrayList", imageTagsArrayList);
        outState.putSerializable("selectedContact", selectedContact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();
        // A re-created fragment rebuilds from the saved studies, tags and contact what the
        // constructor built; the flags that the constructor saved stay stored.
        if (savedInstanceState != null) {
            selectedImagesArrayList = (ArrayList<Study>) savedInstanceState.getSerializable("selectedImagesArrayList");
            imageTagsArrayList = (ArrayList<StudyTag>) savedInstanceState.getSerializable("imageTagsArrayList");
            selectedContact = (Contact) savedInstanceState.getSerializable("selectedContact");
            isImageTags = imageTagsArrayList != null;
            if (isImageTags) {
                checkedImageTagsArrayList = new ArrayList<StudyTag>();
                mTagsAdapter = new SelectImagesTagsAdapter(this, imageTagsArrayList);
            }
            selectedImageStudyIDArray = new int[selectedImagesArrayList.size()];
            mAdapter = new SelectImagesAdapter(this, selectedImagesArrayList, true);
        }
        View v = inflater.inflate(R.layout.fragment_review_details, container, false);

        mListView = (ListView) v.findViewById(R.id.list_view_selected_images);
        mListViewImagesTags = (ListView) v.findViewById(R.id.list_view_select_images_tags);
        addImageTags = (TextView) v.findViewById(R.id.textview_add_image_tags);
        back = (Button) v.findViewById(R.id.btn_review_details_menu_back);
        shareImage = (Button) v.findViewById(R.id.btn_next_share_image);
        copyCheck = (CheckBox) v.findViewById(R.id.copy_images_checkBox);

        back.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        copyCheck.setOnCheckedChangeListener(this);

        if (this.mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }

        // Reads back the flag the constructor just saved, so the tag list appears only when tags
        // were supplied.
        if (Utils.getBoolForName("STUDY_TAGS", false)) {
            mListViewImagesTags.setAdapter(mTagsAdapter);
            mListViewImagesTags.setOnItemClickListener(this);
        } else if (!Utils.getBoolForName("STUDY_TAGS", false)) {
            // Hides both the tag header and the list, so no tag clicks can arrive.
            addImageTags.setVisibility(View.GONE);
            mListViewImagesTags.setAdapter(null);
            mListViewImagesTags.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_review_details_menu_back:
                if (mActivity != null) {
                    mActivity.getFragmentManager().popBackStackImmediate();
                }
                break;

            case R.id.btn_next_share_image:

                 if (mActivity != null) {
                    // The index i keeps each ID aligned with its study; a study whose href is null
                    // or empty leaves its slot at the int default 0.
                    for(int i= 0; i<selectedImagesArrayList.size(); i++){
                        Study study= selectedImagesArrayList.get(i);
                        if(study.href !=null && !study.href.equalsIgnoreCase("")){
                            // getStudyID must return a decimal integer string, or parseInt throws
                            // NumberFormatException.
                            selectedImageStudyIDArray[i] = Integer.parseInt(study.getStudyID());
                        }
                    }
                    // Sends the checkbox state as it is at the moment of the press.
                    ImagesShared task = new ImagesShared(this, selectedContact, copyCheckCondition, selectedImageStudyIDArray);
                    task.execute();
                    // Called right after execute, so the dialog shows while the task runs.
                    onStarted();
                }
                 break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {

            case R.id.copy_images_checkBox:
                if (isChecked == true) {
                    // The flag tracks each change of the checkbox, so the last state before
                    // sharing is the one sent.
                    copyCheckCondition = true;
                } else {
                    copyCheckCondition = false;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStarted() {
        processDialog = ProgressDialog.show(getActivity(), null, "Sharing Selected Images");
    }

    @Override
    public void onCompleted(Object response) {
        // The dialog is dismissed and cleared before any result handling.
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        // A screen left while the request ran has no activity to report to.
        if (getActivity() == null) {
            return;
        }
        if (response == null) {
            Utils.showErrorDialog(getActivity(), getString(R.string.error_unexpected));
        } else {
            ImagesSharedResponse imagesSharedResponse = (ImagesSharedResponse) response;
            String imageID = null;
            String securityToken = null;
            // Without a share token, imageID and securityToken stay null and are still passed on
            // if the return code is 1.
            if (imagesSharedResponse.shareToken != null) {
                imageID = String.valueOf(imagesSharedResponse.shareToken.imageId);
                securityToken = imagesSharedResponse.shareToken.token;
            }

            // Return code 1 is success: the share confirmation replaces the content and is saved
            // on the back stack as "imageFinallyShared".
            if (imagesSharedResponse.returncode == 1) {
                android.app.Fragment imageSharedFragment = new SharedImageFragment(mActivity, imageID, securityToken);
                FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                transaction.replace(R.id.id_background_powershare_image, imageSharedFragment);
                transaction.addToBackStack("imageFinallyShared");
                transaction.commit();

            } else if(imagesSharedResponse.message.equalsIgnoreCase("Image already has been shared")){
                Utils.showAlertView(mActivity,"Study already shared","The specified study has already been shared with the selected contact." );
            }

            else {
                Utils.showErrorDialog(getActivity(), imagesSharedResponse.message);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
        // Toggles a tag. Trace: click 2 adds it and previous becomes 2; click 2 again removes it;
        // click 5 adds it and previous becomes 5; click 2 again finds nothing to remove and adds
        // it back.
        if (mTagsAdapter != null && mTagsAdapter.getItem(position) != null) {
            imageTag = (StudyTag) mTagsAdapter.getItem(position);
            if (checkedImageTagsArrayList.size() == 0) {
                checkedImageTag = (StudyTag) mTagsAdapter.getItem(position);
                Utils.saveBoolValueForName("UNSELECT_STUDY_TAG", false);
                checkedImageTagsArrayList.add(checkedImageTag);
                setPreviousPositionImageTag(position);
                mTagsAdapter.setSelectedIndex(position);
                mTagsAdapter.notifyDataSetChanged();

            } else if (checkedImageTagsArrayList.size() > 0) {
                // A click on a position other than the last added one looks for a checked tag with
                // the same id.
                if (position != getPreviousPositionImageTag()) {

                    // An already checked tag is unchecked; otherwise it is added
                    for (int j = 0; j < checkedImageTagsArrayList.size(); j++) {
                        StudyTag checkedTag = checkedImageTagsArrayList.get(j);
                        if (checkedTag.id == imageTag.id) {
                            Utils.saveBoolValueForName("UNSELECT_STUDY_TAG", true);
                            mTagsAdapter.setSelectedIndex(position);
                            checkedImageTagsArrayList.remove(checkedTag);
                            mTagsAdapter.notifyDataSetChanged();
                            // Returns after the first match, so previousPositionImageTag keeps its
                            // value after a removal.
                            return;
                        }
                    }
                    checkedImageTag = (StudyTag) mTagsAdapter.getItem(position);
                    Utils.saveBoolValueForName("UNSELECT_STUDY_TAG", false);
                    checkedImageTagsArrayList.add(checkedImageTag);
                    setPreviousPositionImageTag(position);
                    mTagsAdapter.setSelectedIndex(position);
                    mTagsAdapter.notifyDataSetChanged();
                } else {
                    // Same position as the last addition: ArrayList.remove deletes the tag if the
                    // list holds an equal one, otherwise nothing changes.
                    Utils.saveBoolValueForName("UNSELECT_STUDY_TAG", true);
                    mTagsAdapter.setSelectedIndex(position);
                    checkedImageTagsArrayList.remove(imageTag);
                    setPreviousPositionImageTag(-1);
                    mTagsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public int getPreviousPositionImageTag() {
        return previousPositionImageTag;
    }

    public void setPreviousPositionImageTag(int previousPositionImageTag) {
        this.previousPositionImageTag = previousPositionImageTag;
    }

    /**
     * Null when the fragment was built without tags.
     */
    public ArrayList<StudyTag> getCheckedImageTagsArrayList() {
        return checkedImageTagsArrayList;
    }

    public void setCheckedImageTagsArrayList(ArrayList<StudyTag> checkedImageTagsArrayList) {
        this.checkedImageTagsArrayList = checkedImageTagsArrayList;
    }
}
