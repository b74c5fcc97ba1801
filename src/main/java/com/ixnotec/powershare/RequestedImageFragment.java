/*
 * Confirmation screen after an image request succeeds: it shows the patient's name, date of birth
 * and a one-letter gender code, and offers a close button. Closing pops the back stack up to the
 * "contactDetails" entry, so every screen of the request flow is left together.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotec.powershare.model.Contact;

public class RequestedImageFragment extends Fragment implements View.OnClickListener{
    private PowerShareActivity mActivity;
    protected Contact contact;
    private TextView requestedPatientInformation;
    private TextView requestedImageInformation;
    private Button close;
    private String firstName;
    private String lastName;
    private String patientDOB;
    private String patientGender;
    private String TAG = "Requested_Image_Fragment";
    private  String enteredGender;

    /**
     * Stores the values handed over by RequestImageFragmentScreenTwo; they are read only when the
     * view is built.
     */
    public RequestedImageFragment(PowerShareActivity activity, Contact contact, String firstName, String lastName, String patientDOB, String patientGender) {
        mActivity= activity;
        this.contact = contact;
        this.firstName = firstName;
        this.lastName=lastName;
        this.patientDOB= patientDOB;
        this.patientGender= patientGender;
    }

    public RequestedImageFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("firstName", firstName);
        outState.putString("lastName", lastName);
        outState.putString("patientDOB", patientDOB);
        outState.putString("patientGender", patientGender);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();
        if (savedInstanceState != null) {
            firstName = savedInstanceState.getString("firstName");
            lastName = savedInstanceState.getString("lastName");
            patientDOB = savedInstanceState.getString("patientDOB");
            patientGender = savedInstanceState.getString("patientGender");
        }
        View view = inflater.inflate(R.layout.fragment_requested_images, container, false);

        requestedPatientInformation = (TextView) view.findViewById(R.id.patient_information_requested_textview);
        requestedImageInformation= (TextView) view.findViewById(R.id.textView_requested_image_information_description);

        // "Male", "Female" and "Other" map case-insensitively to M, F and O; other text leaves
        // enteredGender null.
        if(patientGender.equalsIgnoreCase("Male")){
            enteredGender= "M";
        }
        else if(patientGender.equalsIgnoreCase("Female")){
            enteredGender="F";
        }
        else if(patientGender.equalsIgnoreCase("Other")){
            enteredGender="O";
        }
        // The format is the same as on the request screen, e.g. "Name :Ann Lee", a line break,
        // then "DOB: X (F)".
        requestedPatientInformation.setText(String.format("Name :%s%nDOB: %s (%s)",
                firstName.concat(" "+lastName), patientDOB, enteredGender));

        close= (Button) view.findViewById(R.id.button_close_requested_image);
        // The only click target here; onClick handles just this id.
        close.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.button_close_requested_image:
                if (mActivity != null) {
                    // Pop back to the contact details entry, removing it as well (POP_BACK_STACK_INCLUSIVE)
                    mActivity.getFragmentManager().popBackStackImmediate("contactDetails" , FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;

            default:
                break;
        }
    }
}
