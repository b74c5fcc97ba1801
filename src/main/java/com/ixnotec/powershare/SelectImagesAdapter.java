/*
 * Adapter that turns a list of Study objects into rows with a thumbnail, patient name,
 * description, birth date, modality, upload date and a checkbox. One constructor serves
 * SelectImagesFragment, and the other serves ReviewDetailsFragment, which can hide the checkboxes.
 * The row last tapped is tracked by selectedIndex. Thumbnails load through Ion, using
 * either password-based or access-token authorisation depending on the saved SSO flag.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;

public class SelectImagesAdapter extends BaseAdapter
{
	private final String TAG = "Select_Images_Adapter";

	PowerShareApplication mApplication;

	private SelectImagesFragment mFragment;

	private ReviewDetailsFragment reviewFragment;

	private LayoutInflater mInflater;

	private ArrayList<Study> mItems;

	/**
	 * -1 means no row is selected; the row at this position follows the UNSELECT_IMAGE_SHARE flag.
	 */
	int selectedIndex = -1;

	boolean hideCheckbox = false;

	public SelectImagesAdapter(SelectImagesFragment f, ArrayList<Study> items)
	{
		this.mFragment = f;
		this.mApplication = PowerShareApplication.getInstance();
		this.mInflater = LayoutInflater.from(mApplication);
		this.mItems = items;
		this.hideCheckbox = false;
	}

	/**
	 * Used by the review screen; hideCheckBox removes the checkbox from every row.
	 */
	public SelectImagesAdapter(ReviewDetailsFragment f, ArrayList<Study> items, boolean hideCheckBox)
	{
		this.reviewFragment = f;
		this.mApplication = PowerShareApplication.getInstance();
		this.mInflater = LayoutInflater.from(mApplication);
		this.mItems = items;
		this.hideCheckbox = hideCheckBox;
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	public void setSelectedIndex(int ind)
	{
		selectedIndex = ind;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		SelectImagesRowInfoHolder holder;

		// Rows are recycled: a new row is inflated only when none is offered, and its holder is
		// kept in the tag to avoid repeated lookups. Because rows are reused, every field below is
		// set on each call, even to an empty string, so no text is left over from an earlier
		// study.
		if (view == null)
		{
			view = mInflater.inflate(R.layout.item_select_images, null);
			holder = new SelectImagesRowInfoHolder();

			holder.patientFullname = (TextView) view.findViewById(R.id.textview_patient_name_select_image);
			holder.procedureDesc = (TextView) view.findViewById(R.id.textview_decription_select_image);
			holder.uploadDate = (TextView) view.findViewById(R.id.textview_upload_date_select_image);
			holder.patientBirthDate = (TextView) view.findViewById(R.id.textview_patient_birthdate_select_image);
			holder.patientModality = (TextView) view.findViewById(R.id.textview_modality_select_image);
			holder.patientEmptyItem = (TextView) view.findViewById(R.id.textview_empty_item_right_column_select_image);
			holder.imageView = (ImageView) view.findViewById(R.id.select_imageThumbView);
			holder.selectImageCheckbox = (CheckBox) view.findViewById(R.id.checkBox_select_image_item);
			holder.separator = view.findViewById(R.id.select_separator_view);

			view.setTag(holder);
		}
		else
		{
			holder = (SelectImagesRowInfoHolder) view.getTag();
		}

		// The divider is hidden under the last row only.
		holder.separator.setVisibility(position == (mItems.size() - 1) ? View.GONE : View.VISIBLE);
		Study study = mItems.get(position);
		
		String imageURL = mItems.get(position).thumbnail;
		
		// When the USER_SSO_ENABLED flag is false, the stored user name and password build the
		// Authorization header and PNG is requested. Otherwise the access token is used. Both
		// paths crop to 85x85 and show the placeholder until the image loads.
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
		{
			Ion.with(mApplication).load(imageURL).addHeader("Connection", "keep-alive").addHeader("Proxy-Connection", "keep-alive").addHeader("Accept", "image/png").addHeader("Authorization", NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName, mApplication.getCredentials().passWord)).withBitmap().resize(85, 85).centerCrop()
			.placeholder(R.drawable.placeholder).intoImageView(holder.imageView);
		}
		else
		{
			Ion.with(mApplication).load(imageURL).addHeader("Connection", "keep-alive").addHeader("Proxy-Connection", "keep-alive").addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken)).withBitmap().resize(85, 85).centerCrop()
			.placeholder(R.drawable.placeholder).intoImageView(holder.imageView);
		}	
		
		// Both names give "First Last"; only one gives that name alone; neither gives an empty
		// string.
		if (study.patient.firstName != null && study.patient.lastName != null)
		{
			holder.patientFullname.setText(study.patient.firstName.concat(" " + study.patient.lastName));
		}
		else if (study.patient.firstName == null)
		{
			if (study.patient.lastName != null)
			{
				holder.patientFullname.setText(study.patient.lastName);
			}
			else
			{
				holder.patientFullname.setText("");
			}
		}
		else
		{
			holder.patientFullname.setText(study.patient.firstName);
		}

		if (study.description != null)
		{
			holder.procedureDesc.setText(study.description);
		}
		else
		{
			holder.procedureDesc.setText("");
		}
		if (study.patient.birthDate != null)
		{
			holder.patientBirthDate.setText(study.patient.birthDate);
		}
		else
		{
			holder.patientBirthDate.setText("");
		}
		if (study.modality != null)
		{
			holder.patientModality.setText(study.modality);
		}
		else
		{
			holder.patientModality.setText("");
		}
		if (study.uploadDate != null)
		{
			holder.uploadDate.setText(study.uploadDate);
		}
		else
		{
			holder.uploadDate.setText("");
		}

		if (hideCheckbox)
		{
			holder.selectImageCheckbox.setVisibility(View.GONE);
		}
		else
		{
			holder.selectImageCheckbox.setVisibility(View.VISIBLE);
		}
		// The selected row is checked unless the UNSELECT_IMAGE_SHARE flag is true, in which case
		// it is unchecked; every other row is checked when its study is in the fragment's checked
		// list.
		if (selectedIndex == position)
		{
			if (!Utils.getBoolForName("UNSELECT_IMAGE_SHARE", false))
			{
				holder.selectImageCheckbox.setChecked(true);

			}
			else
			{
				if (Utils.getBoolForName("UNSELECT_IMAGE_SHARE", false))
				{
					holder.selectImageCheckbox.setChecked(false);
				}
			}
		}
		else
		{
			holder.selectImageCheckbox.setChecked(mFragment != null && mFragment.getCheckedImagesArrayList().contains(study));
		}

		return view;
	}

	/**
	 * Caches the row's child views so getView does not look them up again on recycled rows.
	 */
	static class SelectImagesRowInfoHolder
	{

		ImageView imageView;

		TextView patientFullname, procedureDesc, uploadDate, patientBirthDate, patientModality, patientEmptyItem;

		CheckBox selectImageCheckbox;

		View separator;
	}

}
