/*
 * Feeds ReviewDetailsFragment's list of study tags, showing a name and a checkbox on each row.
 * Every getView call reads the fragment's checked-tag list and the UNSELECT_STUDY_TAG flag. The
 * row at selectedIndex follows the flag, and other rows are checked when their tag id matches a
 * checked tag and unchecked otherwise.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnotec.powershare.model.StudyTag;

import java.util.ArrayList;

public class SelectImagesTagsAdapter extends BaseAdapter {

	private final String TAG = "Select_Images_Tags_Adapter";
	private LayoutInflater mInflater;
	private ArrayList<StudyTag> mItems;
	private ReviewDetailsFragment reviewFragment;
	PowerShareApplication mApplication;
	/**
	 * Checked tags fetched from the fragment on each getView call. When the fragment returns null,
	 * the list from the previous call is kept.
	 */
	private ArrayList<StudyTag> checkedTags;
	/**
	 * Row the fragment last tapped, or -1 for none.
	 */
	int selectedIndex = -1;

	public SelectImagesTagsAdapter(ReviewDetailsFragment fragment, ArrayList<StudyTag> items) {
		reviewFragment = fragment;
		mApplication = PowerShareApplication.getInstance();
		mInflater = LayoutInflater.from(mApplication);
		mItems = items;
		selectedIndex = -1;
		checkedTags = new ArrayList<StudyTag>();

	}

	public int getCount() {

		return mItems.size();
	}

	public Object getItem(int position) {

		return mItems.get(position);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		SelectImagesTagsRowInfoHolder holder;

		View selectImagesTagsRow = convertView;

		if (reviewFragment.getCheckedImageTagsArrayList() != null) {

			checkedTags = reviewFragment.getCheckedImageTagsArrayList();
		}
		// A recycled row keeps its holder in the view tag, so the child views are looked up only
		// when a row is first inflated.
		if (selectImagesTagsRow == null) {

			selectImagesTagsRow = mInflater.inflate(R.layout.item_select_images_tags, null);
			selectImagesTagsRow.setMinimumHeight(55);
			holder = new SelectImagesTagsRowInfoHolder();

			holder.imagesTagName = (TextView) selectImagesTagsRow.findViewById(R.id.textview_image_tags_feature_one);
			holder.selectImagesTagCheckbox = (CheckBox) selectImagesTagsRow
					.findViewById(R.id.checkBox_image_tags_feature_one);
			selectImagesTagsRow.setTag(holder);

		} else {

			holder = (SelectImagesTagsRowInfoHolder) selectImagesTagsRow.getTag();
		}
		StudyTag imageTag = mItems.get(position);

		// A tag with no name shows blank text, so a recycled row does not keep an old name.
		if (imageTag.name != null) {
			holder.imagesTagName.setText(imageTag.name);
		} else {
			holder.imagesTagName.setText("");
		}

		// A recycled row starts unchecked. The tapped row shows as checked unless the flag marks
		// this tap as an uncheck.
		holder.selectImagesTagCheckbox.setChecked(false);
		if (position == selectedIndex) {

			if (!Utils.getBoolForName("UNSELECT_STUDY_TAG", false)) {
				holder.selectImagesTagCheckbox.setChecked(true);

			} else if (Utils.getBoolForName("UNSELECT_STUDY_TAG", false)) {

				holder.selectImagesTagCheckbox.setChecked(false);
			}
		} else if (checkedTags != null && checkedTags.size() > 0) {
			for (int j = 0; j < checkedTags.size(); j++) {
				StudyTag checkedTag = checkedTags.get(j);
				if (checkedTag.id == imageTag.id) {
					holder.selectImagesTagCheckbox.setChecked(true);
				}
			}

		}
		return selectImagesTagsRow;

	}

	/**
	 * Caches the checkbox and name view of one row.
	 */
	static class SelectImagesTagsRowInfoHolder {
		CheckBox selectImagesTagCheckbox;
		TextView imagesTagName;

	}
}
