/*
 * Shows one contact's details and turns two buttons into actions chosen by the contact's pending
 * state and its links, then runs those actions and handles their results. onCreateView fills the
 * text, loads the avatar with Ion, and records a URL for each link it recognises. The
 * REQUEST_INVITATION and DELETE_INVITATION flags saved through Utils, together with the isImage
 * field, then decide what each button does in onClick and how onCompleted reads a task result.
 * Some actions start an async task that reports back through onStarted and onCompleted. Others
 * replace the image container with another fragment and push it on the back stack.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.api.CancelInvitation;
import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.MyImages;
import com.ixnotec.powershare.api.ResendInvitation;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.ImagesResponse;
import com.ixnotec.powershare.network.NetworkUtils;

/**
 * Serves as the click listener for all three buttons and as the listener for the resend, cancel
 * and image-list tasks, so onCompleted must tell these results apart using the saved flags.
 */
public class ContactDetailsFragment extends Fragment implements
        View.OnClickListener, IAsyncTaskListener{
    // Tag for logging
    private String TAG = "ContactDetailsFragment";
    /**
     * Static, so every instance shares it; the constructor and each view creation set it to the
     * hosting activity, which is then the one used for Ion loads, dialogs and fragment transactions.
     */
    public static PowerShareActivity mActivity;
    private Button contactDetailsFeatureOne  = null;
    private Button contactDetailsFeatureTwo = null;
    private Button contactsBackButton = null;
    /**
     * May be null, in which case onCreateView sets no text and leaves both feature buttons as the
     * layout defines them.
     */
    protected Contact contact;
    private ProgressDialog processDialog;
    /**
     * Each URL stays null until onCreateView finds a link with the matching rel, and onClick does
     * nothing for a button whose URL is still null.
     */
    String urlCancelInvitation;
    String urlResendInvitation;
    String urlShareImage;
    String urlRequestImage;
    /**
     * isImage marks an accepted contact and isInvitation a pending one; onCreateView sets both
     * when it reads the pending value.
     */
    boolean isImage = false;
    boolean isInvitation = false;

    public ContactDetailsFragment() {
    }

    /**
     * Only stores the activity and the contact; nothing is read from them until onCreateView.
     */
    public ContactDetailsFragment(PowerShareActivity activity, Contact item){
       super();
       mActivity=activity;
        contact=item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            contact = (Contact) savedInstanceState.getSerializable("contact");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contact", contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);
        TextView contactDetailsName =(TextView) view.findViewById(R.id.textview_contact_details_name);
        TextView contactDetailsDescription = (TextView) view.findViewById(R.id.textview_contact_details_decription);
        TextView contactDetailsPending = (TextView) view.findViewById(R.id.textview_contact_details_pending);
        TextView contactDetailsAddress = (TextView) view.findViewById(R.id.textview_contact_details_address);
        ImageView contactDetailsAvatar =(ImageView) view.findViewById(R.id.imageContactDetailsThumbView);
        contactDetailsFeatureOne =(Button)view.findViewById(R.id.contact_detail_feature_one);
        contactDetailsFeatureTwo =(Button)view.findViewById(R.id.contact_detail_feature_two);
        contactsBackButton= (Button)view.findViewById(R.id.btn_contacts_details);
        contactsBackButton.setOnClickListener(this);
        contactDetailsFeatureOne.setOnClickListener(this);
        contactDetailsFeatureTwo.setOnClickListener(this);
        // Cleared on every view creation so that a cancel started on an earlier screen does not
        // make onCompleted report a cancellation for a later resend.
        Utils.saveBoolValueForName("DELETE_INVITATION", false);

        if (contact != null){
            contactDetailsName.setText(contact.accountName);
            contactDetailsDescription.setText(contact.description);

            // The pending value is compared as text, ignoring case; a value other than "true" or
            // "false" runs neither branch, leaving the address, avatar and buttons as the layout
            // defines them.
            if(contact.pending.equalsIgnoreCase("false")) {
                contactDetailsPending.setText("");
                // Clearing the flag sends onClick and onCompleted down the image paths for an
                // accepted contact.
                Utils.saveBoolValueForName("REQUEST_INVITATION", false);
                if (!isImage) {
                    isImage = true;

                }
                if (isInvitation){
                    isInvitation = false;
                    Utils.saveBoolValueForName("REQUEST_INVITATION", false);
                }
                contactDetailsAddress.setText(contact.address);
                // Checks every link in order; when two links share a rel, the later one overwrites
                // the earlier URL and button text.
                for(int i = 0; i < contact.links.link.length; i++ ){
                    if (contact.links.link[i].rel.equalsIgnoreCase("avatar")) {
                        String url = contact.links.link[i].href;
                        String username;

                        // Without SSO the request carries a header built from the stored user name
                        // and password, and with SSO one built from the access token; in both
                        // cases the bitmap is resized to 85 by 85, center-cropped, and the
                        // placeholder shows until it arrives.
                        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            username = PowerShareApplication.getInstance().getCredentials().userName;
                            String password = PowerShareApplication.getInstance().getCredentials().passWord;
                            Ion.with(mActivity)
                                    .load(url)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeader(username, password))
                                    .withBitmap().resize(85,85).centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(contactDetailsAvatar);

                        } else {
                            Ion.with(mActivity)
                                    .load(url)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(PowerShareApplication.getInstance().getCredentials().accessToken))
                                    .withBitmap().resize(85,85).centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(contactDetailsAvatar);

                        }
                    }
                    else if (contact.links.link[i].rel.equalsIgnoreCase("share image")){
                        urlShareImage = contact.links.link[i].href;
                        contactDetailsFeatureOne.setText("Share Image");
                        contactDetailsFeatureOne.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_share,0,0,0);
                        contactDetailsFeatureOne.setVisibility(View.VISIBLE);
                    }
                    else if (contact.links.link[i].rel.equalsIgnoreCase("request images")){
                        // The request button is offered only when the contact's type equals the
                        // facility string resource; for any other type it is hidden even though
                        // the link exists.
                        if (contact.type.equalsIgnoreCase(getResources()
                                .getString(R.string.contact_paramter_name_facility))) {
                            urlRequestImage = contact.links.link[i].href;
                            contactDetailsFeatureTwo.setText("Request Image");
                            contactDetailsFeatureTwo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_request, 0, 0, 0);
                            contactDetailsFeatureTwo.setVisibility(View.VISIBLE);
                        }
                        else{
                            contactDetailsFeatureTwo.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else if(contact.pending.equalsIgnoreCase("true")) {
                // A pending contact shows the pending notice and an empty address, and its buttons
                // become resend and cancel.
                contactDetailsPending.setText(getResources().getString(R.string.contact_details_pending));
                contactDetailsAddress.setText("");
                if (isImage) {
                    isImage = false;
                }
                if (!isInvitation){
                    isInvitation = true;
                    // Setting the flag makes both buttons and onCompleted take the invitation
                    // paths.
                    Utils.saveBoolValueForName("REQUEST_INVITATION", true);
                }

                for(int i = 0; i < contact.links.link.length; i++ ) {
                    if (contact.links.link[i].rel.equalsIgnoreCase("avatar")) {
                        String url = contact.links.link[i].href;

                        String username;
                        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            username = PowerShareApplication.getInstance().getCredentials().userName;
                            String password = PowerShareApplication.getInstance().getCredentials().passWord;
                            Ion.with(mActivity)
                                    .load(url)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeader(username, password))
                                    .withBitmap().resize(85,85).centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(contactDetailsAvatar);
                        } else {
                            Ion.with(mActivity)
                                    .load(url)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(PowerShareApplication.getInstance().getCredentials().accessToken))
                                    .withBitmap().resize(85,85).centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(contactDetailsAvatar);
                        }
                    }
                    else if (contact.links.link[i].rel.equalsIgnoreCase("resend invitation")) {
                        // Feature one becomes the resend action, and its URL is handed to
                        // ResendInvitation when the button is pressed.
                        urlResendInvitation = contact.links.link[i].href;
                        contactDetailsFeatureOne.setText("Resend Invite");
                        contactDetailsFeatureOne.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_resend, 0, 0, 0);
                        contactDetailsFeatureOne.setVisibility(View.VISIBLE);


                    }
                    else if (contact.links.link[i].rel.equalsIgnoreCase("cancel invitation")) {
                        // Feature two becomes the cancel action, and its URL is handed to
                        // CancelInvitation when the button is pressed.
                        urlCancelInvitation = contact.links.link[i].href;
                        contactDetailsFeatureTwo.setText("Cancel Invite");
                        contactDetailsFeatureTwo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_cancel, 0, 0, 0);
                        contactDetailsFeatureTwo.setVisibility(View.VISIBLE);
                    }

                }
            }
        }

        return view;

    }

    @Override
    public void onStarted() {
        // Also called directly from onClick right after the image-list task starts.
        processDialog = ProgressDialog.show(getActivity(), null, "Getting Images List");

    }

    @Override
    public void onCompleted(Object objResult) {
        // The dialog is dismissed and cleared first, so every outcome below runs with no progress
        // dialog left on screen.
        if(processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }

        // A null result is treated as a failed request and only produces the generic error dialog.
        if (objResult == null) {
                Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
        }
        else if (Utils.getBoolForName("REQUEST_INVITATION", false)) {
            BasicResponse resendResponse = (BasicResponse) objResult;
            if (resendResponse.returncode == 1) {
                // DELETE_INVITATION tells a cancel apart from a resend; only the cancel alert gets
                // a listener, which leaves this screen once the user confirms.
                if (Utils.getBoolForName("DELETE_INVITATION", false)){
                    Utils.showCustomizedAlertViewWithListener(mActivity, "Invitation", "The Invitation has been cancelled", CustomizedOnClickListener);
                }
                else if (!Utils.getBoolForName("DELETE_INVITATION", false)){
                    Utils.showCustomizedAlertView(mActivity, "Invitation", "The Invitation has been resent");
                }
            }
            else {
                // On a return code other than 1, the server's message is both logged and shown to
                // the user.
                Log.wtf(TAG, resendResponse.message);
                Utils.showErrorDialog(mActivity, resendResponse.message);
            }
        }
        else if (isImage){
            BasicResponse response = (BasicResponse) objResult;
            if (response.returncode == 1) {
                // Any action other than 201 is ignored, and for 201 the result must be the
                // ImagesResponse subclass for the cast below to succeed.
                switch (response.action) {
                    // image list response
                    case Constants.ACTION_MY_IMAGES:
                        ImagesResponse imagesResponse = (ImagesResponse) response;
                        // With at least one study, the study picker replaces the image container
                        // under the back-stack name "selectImages", so pressing back returns here.
                        if (imagesResponse.studies.size() > 0 ){
                            Fragment imagesFragment;
                            FragmentTransaction transaction;
                            imagesFragment = new SelectImagesFragment(mActivity, imagesResponse.studies, contact);
                            transaction = mActivity.getFragmentManager().beginTransaction();
                            transaction.replace(R.id.id_background_powershare_image, imagesFragment);
                            transaction.addToBackStack("selectImages");
                            transaction.commit();
                        }
                        else if (imagesResponse.studies.size() == 0){
                            Toast toast = Toast.makeText(mActivity, "There are no studies available to share.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;

                }
            }
            else {
                Utils.showErrorDialog(mActivity, response.message);
            }

        }
    }

    /**
     * Pops this fragment off the back stack after a cancellation is confirmed, since a cancelled
     * invitation no longer has details to show.
     */
    private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0,int id) {
            if (mActivity!=null){
                mActivity.getFragmentManager().popBackStackImmediate();
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_contacts_details:
                // The back button pops the back stack and does nothing when no activity has been
                // stored.
                if (mActivity!=null){
                    mActivity.getFragmentManager().popBackStackImmediate();
                }
                break;
            case R.id.contact_detail_feature_one:
                // Feature one resends the invitation while REQUEST_INVITATION is set, and
                // otherwise starts the image list for an accepted contact.
                if (Utils.getBoolForName("REQUEST_INVITATION", false)){
                    if (urlResendInvitation != null) {
                        // Cleared so that a failed cancel before this resend is not reported
                        // as a cancellation.
                        Utils.saveBoolValueForName("DELETE_INVITATION", false);
                        ResendInvitation resendInvite = new ResendInvitation(this, urlResendInvitation);
                        resendInvite.execute("resend invitation");
                        // The dialog is shown after the task starts, and onCompleted dismisses it
                        // when the result arrives.
                        processDialog = ProgressDialog.show(getActivity(),null,"Resending Invitation");
                    }
                }
                else if (isImage){
                    // urlShareImage only decides whether the request may run; it is not passed to
                    // MyImages.
                    if (urlShareImage != null) {
                        MyImages shareImage = new MyImages(this);
                        // Starts MyImages with the arguments 0 and 19, and its result is handled
                        // in onCompleted, which opens the study picker when the action is 201.
                        shareImage.execute(0, 19);
                        onStarted();
                    }
                }

                break;
            case R.id.contact_detail_feature_two:
                // Feature two cancels the invitation while REQUEST_INVITATION is set, and
                // otherwise opens the request-image screen.
                if (Utils.getBoolForName("REQUEST_INVITATION", false)) {
                    if (urlCancelInvitation != null) {
                        CancelInvitation cancelInvite = new CancelInvitation(this, urlCancelInvitation);
                        cancelInvite.execute("cancel invitation");
                        // Setting the flag makes onCompleted show the cancellation alert, whose
                        // listener then leaves this screen.
                        Utils.saveBoolValueForName("DELETE_INVITATION", true);
                        processDialog = ProgressDialog.show(getActivity(), null, "Cancelling Invitation");
                    }
                }
                else if(isImage){
                    if (urlRequestImage != null) {
                        // urlRequestImage only decides whether the button acts; the new fragment
                        // receives the contact, replaces the image container, and is pushed under
                        // the name "requestImage".
                        Fragment requestImageFragment = new RequestImageFragment(mActivity, contact);
                        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                        transaction.replace(R.id.id_background_powershare_image, requestImageFragment);
                        transaction.addToBackStack("requestImage");
                        transaction.commit();

                    }
                }
                break;
        }

    }
}
