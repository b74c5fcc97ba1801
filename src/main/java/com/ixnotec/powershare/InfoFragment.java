/*
 * Shows an info screen with a version label and a three-item list whose taps open the About
 * screen, the terms screen, or an email composer for feedback. The list and its adapter are built
 * in the constructor from infoListViewArray (the adapter when the view is created, for a fragment
 * that the framework re-creates), so the positions 0, 1 and 2 handled in onItemClick must stay in
 * step with that array's order. Feedback goes through a chooser limited to apps that
 * handle mailto links, and the menu button asks the activity to hide the content view.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class InfoFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "Info_Fragment";

    private PowerShareActivity mActivity;
    private InfoAdapter infoListViewAdapter;
    private ListView infoListView;
    ArrayList<String> list;
    private ImageButton infoMenuButton;

    private TextView textViewVersionValue;

    /**
     * Order matters: onItemClick switches on the index into this array.
     */
    static final String[] infoListViewArray = new String[]{"About", "Terms and Conditions", "Email Feedback"};

    /**
     * Used when the framework re-creates the fragment; the adapter is then built with the activity
     * when the view is created.
     */
    public InfoFragment() {
        list = new ArrayList<>(Arrays.asList(infoListViewArray));
    }

    /**
     * The activity is passed in, which lets the adapter be built here before the fragment is
     * attached.
     */
    public InfoFragment(PowerShareActivity activity) {
        list = new ArrayList<>();
        list.addAll(Arrays.asList(infoListViewArray));

        this.mActivity = activity;
        infoListViewAdapter = new InfoAdapter(this.mActivity, list);
    }

    public static InfoFragment newInstance(PowerShareActivity activity) {
        return new InfoFragment(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();
        if (infoListViewAdapter == null) {
            infoListViewAdapter = new InfoAdapter(mActivity, list);
        }
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        infoListView = (ListView) v.findViewById(R.id.list_info);

        // setting the Version Value programaticaly
        textViewVersionValue = (TextView) v.findViewById(R.id.textView_setting_version_value);
        // The version text comes from the application object each time the view is created.
        textViewVersionValue.setText(PowerShareApplication.getInstance().getVersion());

        infoListView.setAdapter(infoListViewAdapter);
        infoListView.setOnItemClickListener(this);
        infoMenuButton = (ImageButton) v.findViewById(R.id.btn_menu_about);
        infoMenuButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {

        // A transaction is begun for every tap, even the email item, which never commits it.
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (position) {
            case 0: {
                Fragment aboutFragment = new AboutFragment(mActivity);
                // Replaces the main content container and pushes onto the back stack so Back
                // returns to this screen.
                fragmentTransaction.replace(R.id.id_background_powershare_image, aboutFragment);
                fragmentTransaction.addToBackStack("aboutPowerShareApplication");
                fragmentTransaction.commit();

            }
            break;
            case 1: {
                Fragment termsOfUseFragment = new TermsofUseFragment(mActivity);
                fragmentTransaction.replace(R.id.id_background_powershare_image, termsOfUseFragment);
                fragmentTransaction.addToBackStack("termsOfUse");
                fragmentTransaction.commit();

            }
            break;
            case 2:
                sendEmail();
                break;
            default:
                break;
        }
    }

    private void sendEmail() {

        // Recipient and subject come from string resources; ACTION_SEND with a wildcard type
        // matches many sharing apps, so the chooser built below narrows it to mail apps.
        String recipientEmail = getResources().getString(R.string.sending_feedback_email);

        String[] recipient = new String[] {recipientEmail};

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("*/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_feedback_email));

        startActivity(createEmailOnlyChooserIntent(emailIntent, "Send via email"));
    }

    /**
     * Builds a chooser listing only apps that resolve a mailto ACTION_SENDTO intent, each given a
     * copy of source pinned to its package. The first copy becomes the chooser's main target and
     * the rest go into EXTRA_INITIAL_INTENTS; if no app resolves mailto, the chooser falls back to
     * the unrestricted source intent.
     */
    public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
        Stack<Intent> intents = new Stack<Intent>();
        // a mailto intent is only used to find the installed e-mail apps
        Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "info@mail.example", null));
        List<ResolveInfo> activities = mActivity.getPackageManager().queryIntentActivities(mailtoIntent, 0);

        for (ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        Intent chooserIntent;
        if (!intents.isEmpty()) {
            // remove(0) takes the first element of the Stack, which is a Vector, so the query's
            // order is kept rather than reversed by popping.
            chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));
        } else {
            chooserIntent = Intent.createChooser(source, chooserTitle);
        }

        return chooserIntent;
    }

    /**
     * Only the menu button is handled; the null check covers a fragment whose activity reference
     * was never set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_menu_about:
                if (mActivity != null) {
                    mActivity.showHideContentView(false);
                }
                break;
            default:
                break;
        }
    }
}
