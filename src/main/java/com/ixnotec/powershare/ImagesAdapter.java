/*
 * Binds each Study in a list to a row showing a thumbnail and patient and study text, and routes
 * taps on that row to other screens. getDataRow inflates the row layout once per recycled view,
 * caches its child views in an ImageRowInfoHolder kept as the view tag, then refills every field
 * for the current position. It stamps the position as an Integer tag on the three clickable
 * columns and the thumbnail and registers this adapter as their listener, so onClick can map a
 * tapped view back to its Study in mItems. Thumbnails load asynchronously through Ion, with an
 * Authorization header chosen by the single sign-on flag.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;

public class ImagesAdapter<T> extends GenericAdapter<Study> implements View.OnClickListener {

    private final String TAG = "ImageAdapter";
    private LayoutInflater mInflater;
    /**
     * The same list object given to the superclass constructor; positions from getDataRow and the
     * click tags index into it, so a tag only names the right study while the list matches what
     * was last drawn.
     */
    private ArrayList<Study> mItems;
    private ImagesFragment mFragment;
    int serverListSize = 20;

    PowerShareApplication mApplication;


    /**
     * Needs a fragment that already has an activity, since getActivity() is dereferenced for the
     * superclass inflater and this inflater comes from the fragment's mActivity field.
     */
    public ImagesAdapter(ImagesFragment fragment, ArrayList<Study> items) {
        super(fragment.getActivity().getLayoutInflater(), items);
        mFragment = fragment;
        mInflater = mFragment.mActivity.getLayoutInflater();
        mItems = items;
        mApplication = PowerShareApplication.getInstance();
    }

    @Override
    public void setServerListSize(int size) {
        super.setServerListSize(size);
    }

    /**
     * Returns a row for position, reusing convertView when given. Every text field is set on each
     * call, including to an empty string for a missing value, because a recycled row would
     * otherwise keep the previous study's text.
     */
    @Override
    public View getDataRow(int position, View convertView, ViewGroup parent) {
        ImageRowInfoHolder myListViewHolder;
        View myImageRowView = convertView;
        // First use of this row view: inflate it with no parent and look up the child views once,
        // caching them in the holder so later rebinds skip findViewById.
        if (convertView == null) {
            myImageRowView = mInflater.inflate(R.layout.item_images, null);
            myListViewHolder = new ImageRowInfoHolder();
            myListViewHolder.patientFullname = (TextView) myImageRowView.findViewById(R.id.textview_patient_name);
            myListViewHolder.procedureDesc = (TextView) myImageRowView.findViewById(R.id.textview_decription);
            myListViewHolder.uploadDate = (TextView) myImageRowView.findViewById(R.id.textview_upload_date);
            myListViewHolder.patientBirthDate = (TextView) myImageRowView.findViewById(R.id.textview_patient_birthdate);
            myListViewHolder.patientModality = (TextView) myImageRowView.findViewById(R.id.textview_modality);
            myListViewHolder.patientEmptyItem = (TextView) myImageRowView.findViewById(R.id.textview_empty_item_right_column);
            myListViewHolder.imageView = (ImageView) myImageRowView.findViewById(R.id.imageThumbView);
            myListViewHolder.separator = myImageRowView.findViewById(R.id.separator_view);
            myListViewHolder.itemLeftColumn = (LinearLayout) myImageRowView.findViewById(R.id.item_left_column);
            myListViewHolder.itemRightColumn = (LinearLayout) myImageRowView.findViewById(R.id.item_right_column);
            myListViewHolder.itemInfoColumn = (LinearLayout) myImageRowView.findViewById(R.id.item_info_column);

            // The holder travels with the view; the else branch relies on every recycled
            // convertView having been created by this branch.
            myImageRowView.setTag(myListViewHolder);
        } else {
            myListViewHolder = (ImageRowInfoHolder) myImageRowView.getTag();
        }
        // Positions are stamped again on every bind because a recycled row may now show a
        // different index; onClick reads these tags to pick the Study.
        myListViewHolder.itemLeftColumn.setTag(Integer.valueOf(position));
        myListViewHolder.itemLeftColumn.setOnClickListener(this);
        myListViewHolder.itemRightColumn.setTag(Integer.valueOf(position));
        myListViewHolder.itemRightColumn.setOnClickListener(this);
        myListViewHolder.itemInfoColumn.setTag(Integer.valueOf(position));
        myListViewHolder.itemInfoColumn.setOnClickListener(this);

        myListViewHolder.imageView.setTag(Integer.valueOf(position));
        myListViewHolder.imageView.setOnClickListener(this);

        // Hides the divider under the final row only; with 20 items, position 19 hides it and 0 to
        // 18 show it. The explicit VISIBLE branch undoes a hide left on a recycled row.
        if (position == (mItems.size() - 1)) {
            myListViewHolder.separator.setVisibility(View.GONE);
        } else {
            myListViewHolder.separator.setVisibility(View.VISIBLE);
        }

        Study study = mItems.get(position);

        String thumbnailUrl = mItems.get(position).thumbnail;
        // Credentials are read on each bind; the password is taken when the SSO flag is false and
        // the access token otherwise, leaving the other null.
        String username = mApplication.getCredentials().userName;
        String password = null;
        String accessToken = null;
        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
            password = PowerShareApplication.getInstance().getCredentials().passWord;
        } else {
            accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
        }
        // Loads the thumbnail asynchronously into the holder's ImageView, asking for PNG, resizing
        // to 85 by 85 and center-cropping, with the placeholder shown until it arrives; the two
        // branches differ only in how the Authorization header is built.
        if (thumbnailUrl != null) {
            if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                Ion.with(mApplication).load(thumbnailUrl).addHeader("Connection", "keep-alive")
                        .addHeader("Proxy-Connection", "keep-alive").addHeader("Accept", "image/png")
                        .addHeader("Authorization", NetworkUtils.generateAuthHeader(username, password)).withBitmap().resize(85, 85)
                        .centerCrop().placeholder(R.drawable.placeholder).intoImageView(myListViewHolder.imageView);
            } else {
                Ion.with(mApplication).load(thumbnailUrl).addHeader("Connection", "keep-alive")
                        .addHeader("Proxy-Connection", "keep-alive").addHeader("Accept", "image/png")
                        .addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken)).withBitmap()
                        .resize(85, 85).centerCrop().placeholder(R.drawable.placeholder)
                        .intoImageView(myListViewHolder.imageView);
            }
        } else {
            // No thumbnail URL, so the placeholder is set as the view's background instead of
            // loading anything; the image a recycled row still holds, or is still loading, is
            // dropped so it does not show over it.
            myListViewHolder.imageView.setImageDrawable(null);
            myListViewHolder.imageView.setBackgroundResource(R.drawable.placeholder);
        }


        // Name rules: both parts give first and last joined by one space (Ann and Lee give "Ann
        // Lee"), only one part gives that part alone, and neither gives an empty string. The
        // patient object is dereferenced, so every Study shown needs a non-null patient.
        if ((study.patient.firstName != null) && (study.patient.lastName != null)) {
            myListViewHolder.patientFullname.setText(study.patient.firstName.concat(" " + study.patient.lastName));
        } else {
            if (study.patient.firstName == null) {
                if (study.patient.lastName != null) {
                    myListViewHolder.patientFullname.setText(study.patient.lastName);
                } else {
                    myListViewHolder.patientFullname.setText("");
                }
            } else {
                myListViewHolder.patientFullname.setText(study.patient.firstName);
            }
        }

        if (study.description != null) {
            myListViewHolder.procedureDesc.setText(study.description);
        } else {
            myListViewHolder.procedureDesc.setText("");
        }

        if (study.patient.birthDate != null) {
            myListViewHolder.patientBirthDate.setText(study.patient.birthDate);
        } else {
            myListViewHolder.patientBirthDate.setText("");
        }

        if (study.modality != null) {
            myListViewHolder.patientModality.setText(study.modality);
        } else {
            myListViewHolder.patientModality.setText("");
        }

        if (study.uploadDate != null) {
            myListViewHolder.uploadDate.setText(study.uploadDate);
        } else {
            myListViewHolder.uploadDate.setText("");
        }
        return myImageRowView;
    }

    /**
     * Row view cache stored in the row's tag; its fields are filled only when a row is first
     * inflated and reused on every later bind.
     */
    static class ImageRowInfoHolder {
        TextView patientFullname;
        TextView patientBirthDate;
        TextView procedureDesc;
        TextView patientModality;
        TextView uploadDate;
        TextView patientEmptyItem;
        ImageView imageView;
        View separator;
        LinearLayout itemLeftColumn;
        LinearLayout itemRightColumn;
        LinearLayout itemInfoColumn;
    }

    /**
     * Handles taps from the views registered in getDataRow; each carries its row position as an
     * Integer tag, so only views tagged there may be routed here.
     */
    @Override
    public void onClick(View v) {
        int position = ((Integer) v.getTag()).intValue();
        Study myStudy = mItems.get(position);

        // The left column, right column and thumbnail all open the image viewer; only the info
        // column opens the study detail screen.
        switch (v.getId()) {
            case R.id.item_left_column:
                // The image viewer needs href present and a non-empty study ID; a missing href
                // gives the no valid data toast, and a missing or empty ID gives the no valid
                // image toast.
                if (myStudy != null && myStudy.href != null) {
                    String studyId = myStudy.getStudyID();
                    if ((studyId != null) && !studyId.equalsIgnoreCase("")) {
                        Fragment imageViewFragment = new ImageViewFragment(mFragment.mActivity, myStudy);
                        FragmentTransaction fragmentTransaction = mFragment.mActivity.getFragmentManager()
                                .beginTransaction();

                        // Replaces the main content container and pushes onto the back stack, so
                        // Back returns to this list.
                        fragmentTransaction.replace(R.id.id_background_powershare_image, imageViewFragment);
                        fragmentTransaction.addToBackStack("imageStudyDetails");
                        fragmentTransaction.commit();

                    } else {
                        Toast.makeText(mApplication, "There is no valid image for this study.", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(mApplication, "There is no valid data for this study.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.item_right_column:

                if (myStudy != null && myStudy.href != null) {
                    String studyId = myStudy.getStudyID();
                    if ((studyId != null) && !studyId.equalsIgnoreCase("")) {
                        Fragment imageViewFragment = new ImageViewFragment(mFragment.mActivity, myStudy);
                        FragmentTransaction fragmentTransaction = mFragment.mActivity.getFragmentManager()
                                .beginTransaction();

                        fragmentTransaction.replace(R.id.id_background_powershare_image, imageViewFragment);
                        fragmentTransaction.addToBackStack("imageStudyDetails");
                        fragmentTransaction.commit();

                    } else {
                        Toast.makeText(mApplication, "There is no valid image for this study.", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(mApplication, "There is no valid data for this study.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.item_info_column:

                // The detail screen is gated on href alone being non-empty, not on the study ID.
                if (myStudy != null && myStudy.href != null) {
                    String href = myStudy.href;
                    if (!href.equalsIgnoreCase("")) {
                        Fragment studyDetailFragment = new StudyDetailFragment(mFragment.mActivity, myStudy);
                        FragmentTransaction fragmentTransaction = mFragment.mActivity.getFragmentManager()
                                .beginTransaction();

                        fragmentTransaction.replace(R.id.id_background_powershare_image, studyDetailFragment);
                        fragmentTransaction.addToBackStack("imageStudyDetails");
                        fragmentTransaction.commit();

                    } else {
                        Toast.makeText(mApplication, "There is no valid URL for the details of this study.",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mApplication, "There is no valid data for this study.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.imageThumbView:
                if (myStudy != null && myStudy.href != null) {
                    String studyId = myStudy.getStudyID();
                    if ((studyId != null) && !studyId.equalsIgnoreCase("")) {
                        Fragment imageViewFragment = new ImageViewFragment(mFragment.mActivity, myStudy);
                        FragmentTransaction fragmentTransaction = mFragment.mActivity.getFragmentManager()
                                .beginTransaction();

                        fragmentTransaction.replace(R.id.id_background_powershare_image, imageViewFragment);
                        fragmentTransaction.addToBackStack("imageStudyDetails");
                        fragmentTransaction.commit();

                    } else {
                        Toast.makeText(mApplication, "There is no valid image for this study.", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(mApplication, "There is no valid data for this study.", Toast.LENGTH_LONG).show();
                }
                break;

        }
    }
}
