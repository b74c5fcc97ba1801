/*
 * Supplies one row per role name to the sign-up list. It inflates item_signup rows, sets the name
 * text and chooses a background drawable by matching the name against SignupFragment's role array.
 * The list passed in is held by reference, so its size and order define the rows.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SignupFragmentAdapter extends BaseAdapter 
{
	private SignupFragment mfragment;
	private LayoutInflater mInflater;
	private ArrayList<String> mItems = new ArrayList<String>();
	PowerShareApplication mApplication;

	public SignupFragmentAdapter(SignupFragment fragment, ArrayList<String> items) 
	{
		mfragment = fragment;
		mApplication = PowerShareApplication.getInstance();
		// The inflater comes from the application context, so it does not depend on the fragment
		// being attached.
		mInflater = LayoutInflater.from(mApplication);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so the click handler works from the position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		// Recycled rows are reused as they are; the text and the matching background are set again
		// on each call.
		if (convertView == null)
			vi = mInflater.inflate(R.layout.item_signup, null);

		TextView signUpTextView = (TextView) vi.findViewById(R.id.textview_signup_usertype);
		ImageView imageSignUpUserTypeView = (ImageView)vi.findViewById(R.id.signUpAvatarView);

		signUpTextView.setText(mItems.get(position));

		if(mItems.get(position).equalsIgnoreCase(SignupFragment.signUpUserTypeArray[0]))
			imageSignUpUserTypeView.setBackgroundResource(R.drawable.registration_patient);
		else if(mItems.get(position).equalsIgnoreCase(SignupFragment.signUpUserTypeArray[1]))
			imageSignUpUserTypeView.setBackgroundResource(R.drawable.registration_physician);
		else if(mItems.get(position).equalsIgnoreCase(SignupFragment.signUpUserTypeArray[2]))
			imageSignUpUserTypeView.setBackgroundResource(R.drawable.registration_facility);

		return vi;
	}
}
