/*
 * Shows the result of sharing an image. When both an image ID and a security token are present,
 * their values, labels and a share button are made visible; otherwise all of them are hidden and
 * only the close button remains. The values come in through the three-argument constructor and are
 * carried across recreation in the saved-instance bundle, which onCreateView reads back before
 * binding the views. Close pops the back stack up to and including either the contactDetails or
 * the imageStudyDetails entry, chosen by a stored boolean flag. Share sends the token as plain
 * text through the system chooser.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SharedImageFragment extends Fragment implements View.OnClickListener
{
	private String TAG = "Shared_Image_Fragment";
	private PowerShareActivity mActivity;
	private Button close;
	String imageIDValue;
	String securityTokenValue;

	/**
	 * When the framework recreates the fragment it uses this constructor, so the values then
	 * arrive only through the saved bundle.
	 */
	public SharedImageFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageIDValue", imageIDValue);
		outState.putString("securityTokenValue", securityTokenValue);
	}

	public SharedImageFragment(PowerShareActivity activity, String imageID, String token) 
	{
		mActivity = activity;
		// Null, empty and "0" all become null, so an ID of "0" hides the details just as a missing
		// ID does.
		if(imageID != null)
		{
			if(imageID.equalsIgnoreCase(""))
				imageIDValue = null;
			else
			{	if(imageID.equalsIgnoreCase("0"))
				imageIDValue = null;
			else
				imageIDValue = imageID;
			}
		}
		else
			imageIDValue = null;
			
		// A null token leaves the field at its default null, and an empty token is also mapped to
		// null.
		if(token != null)
		{
			if(token.equalsIgnoreCase(""))
				securityTokenValue = null;
			else
				securityTokenValue = token;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is read again here because the constructor's reference is absent after
		// recreation.
		mActivity = (PowerShareActivity) getActivity();
		if (savedInstanceState != null) {
			imageIDValue = savedInstanceState.getString("imageIDValue");
			securityTokenValue = savedInstanceState.getString("securityTokenValue");
		}
		View contentView = inflater.inflate(R.layout.fragment_shared_images, container, false);

		Button shareSecurityToken = (Button)contentView.findViewById(R.id.button_share_security_token);
		TextView imageID = (TextView)contentView.findViewById(R.id.textView_image_id);
		TextView securityToken = (TextView)contentView.findViewById(R.id.textView_token);
		TextView imageIDLabel = (TextView)contentView.findViewById(R.id.textView_image_id_title);
		TextView securityTokenLabel = (TextView)contentView.findViewById(R.id.textView_token_title);
		
		close = (Button)contentView.findViewById(R.id.button_close_shared_image);
		close.setOnClickListener(this);
		shareSecurityToken.setOnClickListener(this);

		// Both values must be non-null for the details to show. For example, ID "42" with token ""
		// stays hidden because the token became null.
		if((imageIDValue != null) && (securityTokenValue != null))
		{
		imageID.setText(imageIDValue);
		securityToken.setText(securityTokenValue);

		imageIDLabel.setVisibility(View.VISIBLE);
		imageID.setVisibility(View.VISIBLE);
		securityTokenLabel.setVisibility(View.VISIBLE);
		securityToken.setVisibility(View.VISIBLE);
		shareSecurityToken.setVisibility(View.VISIBLE);

		}
		else
		{
			imageIDLabel.setVisibility(View.GONE);
			imageID.setVisibility(View.GONE);
			securityTokenLabel.setVisibility(View.GONE);
			securityToken.setVisibility(View.GONE);
			shareSecurityToken.setVisibility(View.GONE);

		}
		return contentView;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId()) 
		{
		case R.id.button_close_shared_image:
			if(mActivity != null)
			{
				//Popping directly from contact details or Image Study Details
				if(!Utils.getBoolForName("IMAGE_STUDY_DETAILS_SHARE_IMAGE_WORKFLOW",false))
				{
					mActivity.getFragmentManager().popBackStackImmediate(
							"contactDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				else
				{
					if(Utils.getBoolForName("IMAGE_STUDY_DETAILS_SHARE_IMAGE_WORKFLOW",false))
					{
						mActivity.getFragmentManager().popBackStackImmediate(
								"imageStudyDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}

			}
			break;

		case R.id.button_share_security_token:
			Intent intent=new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, securityTokenValue);
			startActivity(Intent.createChooser(intent, "Share via"));
			break;

		default:
			break;
		}
	}
}
