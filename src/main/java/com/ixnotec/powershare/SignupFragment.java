/*
 * Lists the three sign-up roles and, on a tap, opens a RegisterUserFragment for the chosen role in
 * the login activity's container. The constructor fills the list from the static role array and
 * builds the adapter once, so the same adapter is reattached each time the view is recreated. Each
 * item's text is matched case-insensitively against the array to pick a role string resource. The
 * register screen is pushed under the back-stack name registerUser so that Back returns here, and
 * the back button pops the top entry.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class SignupFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String TAG = "SignUpFragment";
	/**
	 * Shared with SignupFragmentAdapter, which matches the same strings to pick each row's icon;
	 * both classes compare items against indexes 0, 1 and 2.
	 */
	static final String[] signUpUserTypeArray = new String[] { "Patient",
		"Physician", "Facility"};
	private ListView signUpListView;
	private SignupFragmentAdapter signUpUserTypeAdapter;
	ArrayList<String> list = new ArrayList<String>(); 
	private LoginActivity mActivity;
	private Button menuCancel;
	/**
	 * Holds the last chosen role. If a tapped item matches none of the three names, the previous
	 * value, or null, is passed on.
	 */
	private String roleType;

	public SignupFragment() {
		// This path passes a null activity; onCreateView replaces it with getActivity() so that
		// later clicks still have a host.
		this(null);
	}

	public SignupFragment(LoginActivity activity) {
		mActivity = activity;
		list.addAll(Arrays.asList(signUpUserTypeArray));
		signUpUserTypeAdapter = new SignupFragmentAdapter(this, list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (LoginActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_sign_up,
				container, false);
		signUpListView = (ListView)view.findViewById(R.id.list_view_signup);
		signUpListView.setAdapter(signUpUserTypeAdapter);
		signUpListView.setOnItemClickListener(this);

		menuCancel = (Button)view.findViewById(R.id.btn_signup_menu_back);
		menuCancel.setOnClickListener(this);

		return view;
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id)
	{
		// Goto register fragment depending on the user selection
    	if(signUpUserTypeAdapter != null)
    	{
    		// Tapping position 1 yields "Physician", which matches index 1, so roleType takes the
    		// contact_paramter_name_physician string.
    		if(signUpUserTypeAdapter.getItem(position).toString().
   		   		 equalsIgnoreCase(signUpUserTypeArray[0]))
   		   		roleType = getResources().getString(R.string.contact_paramter_name_person);
   		   else if(signUpUserTypeAdapter.getItem(position).toString().
   		   		 equalsIgnoreCase(signUpUserTypeArray[1]))
   		   		roleType = getResources().getString(R.string.contact_paramter_name_physician);
   		   else if(signUpUserTypeAdapter.getItem(position).toString().
   			   		 equalsIgnoreCase(signUpUserTypeArray[2]))
   			   		roleType = getResources().getString(R.string.contact_paramter_name_facility);

   			if(mActivity != null)
   			{
   				Fragment registerFragment = new RegisterUserFragment(
   						mActivity,roleType);
   				FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
   				transaction.replace(R.id.login_activity_container, registerFragment);
   				transaction.addToBackStack("registerUser");
   				transaction.commit();
   			}
    	}
	}
	@Override
	public void onClick(View view) 
	{
		switch(view.getId()) 
		{
		case R.id.btn_signup_menu_back:
			if(mActivity != null)
				mActivity.getFragmentManager().popBackStackImmediate();
			break;
		}
	}
}
