/*
 * Second step of an image request: it shows the patient details gathered earlier and the chosen
 * contact, offers inputs for modality, date, body part, physician and description, and sends a
 * request for the patient. The constructor receives the activity, contact and patient fields.
 * onCreateView inflates the layout, loads the contact's avatar and finds the contact's "request
 * images" link among its links. Pressing the final button starts a RequestImages task with this
 * fragment as listener, then calls onStarted to show a progress dialog. onCompleted dismisses that
 * dialog and, on return code 1, replaces the screen with RequestedImageFragment on the back stack.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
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

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.RequestImages;
import com.ixnotec.powershare.controls.DateDisplayPicker;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class RequestImageFragmentScreenTwo extends Fragment implements IAsyncTaskListener,View.OnClickListener{
    private PowerShareActivity mActivity;
    private PowerShareApplication mApplication;
    /**
     * May be null; onCreateView then skips the name, description, avatar and link lookup, so
     * urlRequestImage stays null.
     */
    protected Contact contact;

    private Spinner imageModalitySpinner;
    private DateDisplayPicker imageDateView;
    private EditText requestImageBodyPart;
    private EditText requestPhysician;
    private EditText requestImageDescription;
    private Button cancel;
    private Button finalRequest;

    private ProgressDialog processDialog;
    private String firstName;
    private String lastName;
    private String patientDob;
    private String patientGender;
    /**
     * Single-letter gender code shown in the patient line; it is set in onCreateView from
     * patientGender.
     */
    private  String enteredGender;
    private String TAG = "Request_Image_Fragment_Screen_Two";

    /**
     * Stays null until a link with rel "request images" is found; while null, the final button
     * does nothing.
     */
    private String urlRequestImage;



    /**
     * Static, so it is shared by all instances and reassigned from resources on every
     * onCreateView.
     */
    static String[] imageModalityArray;
    /**
     * Outlives view recreation; the size check in onCreateView fills it only once, so returning to
     * this screen does not duplicate the modalities.
     */
    ArrayList<String> modalityList = new ArrayList<String>();

    public RequestImageFragmentScreenTwo(PowerShareActivity activity, Contact contact, String firstName, String lastName, String patientDob, String patientGender) {
        mActivity = activity;
        mApplication = PowerShareApplication.getInstance();
        // This picker is built with the application context and is replaced in onCreateView by the
        // one found in the layout.
        imageDateView = new DateDisplayPicker(mApplication);
        this.contact= contact;
        this.firstName= firstName;
        this.lastName= lastName;
        this.patientDob= patientDob;
        this.patientGender= patientGender;

    }

    public RequestImageFragmentScreenTwo() {
        mApplication = PowerShareApplication.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contact", contact);
        outState.putString("firstName", firstName);
        outState.putString("lastName", lastName);
        outState.putString("patientDob", patientDob);
        outState.putString("patientGender", patientGender);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();
        if (savedInstanceState != null) {
            contact = (Contact) savedInstanceState.getSerializable("contact");
            firstName = savedInstanceState.getString("firstName");
            lastName = savedInstanceState.getString("lastName");
            patientDob = savedInstanceState.getString("patientDob");
            patientGender = savedInstanceState.getString("patientGender");
        }
        View view = inflater.inflate(R.layout.fragment_request_images_screen_two, container, false);

        imageModalityArray = getResources().getStringArray(R.array.madalities_array);
        if (modalityList.size() < 1) {
            modalityList.addAll(Arrays.asList(imageModalityArray));
        }
        imageModalitySpinner = (Spinner) view.findViewById(R.id.request_image_modality_spinner);

        TextView requestImageScreenTwoContactName = (TextView) view.findViewById(R.id.request_screen_two_textView_contact_name);
        TextView requestImageScreenTwoContactDescription = (TextView) view.findViewById(R.id.request_screen_two_textView_contact_description);
        ImageView requestImageContactAvatar = (ImageView) view.findViewById(R.id.request_screen_two_imageContactAvatarView);
        TextView requestedPatientInformation = (TextView) view.findViewById(R.id.textview_patient_information_request_images_screen_two);

        // Maps the gender text case-insensitively to "M", "F" or "O"; any other value leaves
        // enteredGender unchanged, which is null the first time.
        if(patientGender.equalsIgnoreCase("Male")){
            enteredGender= "M";
        }
        else if(patientGender.equalsIgnoreCase("Female")){
            enteredGender="F";
        }
        else if(patientGender.equalsIgnoreCase("Other")){
            enteredGender="O";
        }
        // Example: firstName "Ann", lastName "Lee", patientDob "X", gender "male" gives "Name :Ann
        // Lee", a platform line break from %n, then "DOB: X (M)".
        requestedPatientInformation.setText(String.format("Name :%s%nDOB: %s (%s)", firstName.concat(" "+lastName), patientDob, enteredGender));

        if (contact != null) {
            requestImageScreenTwoContactName.setText(contact.accountName);
            requestImageScreenTwoContactDescription.setText(contact.description);

            // Checks every link of the contact, comparing rel case-insensitively; if several links
            // share a rel, the later one wins for the request URL.
            for (int i = 0; i < contact.links.link.length; i++) {
                if (contact.links.link[i].rel.equalsIgnoreCase("avatar")) {
                    String url = contact.links.link[i].href;
                    // Basic credentials unless single sign-on is enabled, then the access token
                    if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                        // The avatar is fetched with keep-alive headers, resized to 85x85,
                        // center-cropped and shown over a placeholder until it loads; the context
                        // is this fragment's activity.
                        Ion.with(mActivity)
                                .load(url)
                                .addHeader("Connection", "keep-alive")
                                .addHeader("Proxy-Connection", "keep-alive")
                                .addHeader("Authorization", NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName,
                                        mApplication.getCredentials().passWord))
                                .withBitmap()
                                .resize(85, 85)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder)
                                .intoImageView(requestImageContactAvatar);
                    } else {
                        Ion.with(mActivity)
                                .load(url)
                                .addHeader("Connection","keep-alive")
                                .addHeader("Proxy-Connection","keep-alive")
                                .addHeader("Authorization",NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken))
                                .withBitmap()
                                .resize(85,85)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder)
                                .intoImageView(requestImageContactAvatar);
                    }
                }
                else if(contact.links.link[i].rel.equalsIgnoreCase("request images")){

                    urlRequestImage = contact.links.link[i].href;
                }

            }
        }


        // Each row uses the spinner_item layout with text in spinnerGenderTextView; the drop-down
        // rows get their own layout on the next line.
        ArrayAdapter<String> imageModalityAdapter = new ArrayAdapter<String>(mActivity,
                R.layout.spinner_item, R.id.spinnerGenderTextView, modalityList);
        imageModalityAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        imageModalitySpinner.setAdapter(imageModalityAdapter);


        // Replaces the picker made in the constructor, so all later reads use the one from the
        // layout.
        imageDateView = (DateDisplayPicker) view.findViewById(R.id.request_image_DateDayPicker);
        requestImageBodyPart = (EditText) view.findViewById(R.id.request_image_body_part_edittext);
        requestPhysician = (EditText) view.findViewById(R.id.request_physician_edittext);
        requestImageDescription = (EditText) view.findViewById(R.id.request_image_description_edittext);

        cancel = (Button) view.findViewById(R.id.btn_request_screen_two_menu_back);
        finalRequest = (Button) view.findViewById((R.id.btn_request_images_final));
        // Both buttons share onClick, which tells them apart by view id.
        finalRequest.setOnClickListener(this);
        cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_request_screen_two_menu_back:
                if (mActivity != null) {
                    // Pops the top back-stack entry at once, returning to the previous request
                    // screen.
                    mActivity.getFragmentManager().popBackStackImmediate();
                }
                break;
            case R.id.btn_request_images_final:
                // The request is sent only if the activity, the request link and all four patient
                // fields are present; otherwise the click is ignored without feedback.
                if (mActivity != null && urlRequestImage != null && firstName != null && lastName != null && patientDob != null && patientGender != null) {
                    RequestImages task = new RequestImages(this, contact, urlRequestImage, firstName, lastName, patientDob, patientGender);
                    task.execute();
                    // Called here right after execute, so the progress dialog appears as soon as
                    // the task is started.
                    onStarted();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onStarted() {
        // Kept in a field so onCompleted can dismiss it.
        processDialog = ProgressDialog.show(getActivity(), null, "Requesting Image");
    }

    @Override
    public void onCompleted(Object response) {
        // Dismisses and clears the dialog first, so it never stays on screen over the result or
        // the error dialog.
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        if (response == null) {
            // A null response is reported with the generic unexpected-error string.
            Utils.showErrorDialog(getActivity(), getString(R.string.error_unexpected));
        } else {
            BasicResponse requestResponse = (BasicResponse) response;

            // Return code 1 counts as success; any other code shows the response's own message.
            if (requestResponse.returncode == 1) {

                android.app.Fragment requestedImageFragment = new RequestedImageFragment(mActivity, contact, firstName, lastName, patientDob, patientGender);
                FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                // Puts the confirmation in place of the current content; the back-stack name
                // "requestedImageUpdate" lets Back return here.
                transaction.replace(R.id.id_background_powershare_image, requestedImageFragment);
                transaction.addToBackStack("requestedImageUpdate");
                transaction.commit();

            } else {
                Utils.showErrorDialog(getActivity(), requestResponse.message);
            }
        }
    }

}
