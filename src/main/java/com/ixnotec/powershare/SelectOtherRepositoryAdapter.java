/*
 * Feeds SelectOtherRepositoryFragment's single-choice list of repositories, reusing the study-tag
 * row layout for a name and a checkbox. Only the row at selectedIndex can show as checked, and the
 * UNSELECT_OTHER_REPOSITORY flag decides whether it does. Every other row is cleared on each
 * redraw, so at most one box is checked at a time.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnotec.powershare.model.Repository;

import java.util.ArrayList;

public class SelectOtherRepositoryAdapter extends BaseAdapter {

	private final String TAG = "Select_Other_Repository_Adapter";
	private LayoutInflater mInflater;
	private ArrayList<Repository> mItems;
	private SelectOtherRepositoryFragment otherRepositoryListFragment;
	PowerShareApplication mApplication;
	/**
	 * Stays -1 until the fragment passes a tapped position, so no row starts checked.
	 */
	int selectedIndex = -1;

	public SelectOtherRepositoryAdapter(SelectOtherRepositoryFragment fragment, ArrayList<Repository> items) {
		otherRepositoryListFragment = fragment;
		mApplication = PowerShareApplication.getInstance();
		mInflater = LayoutInflater.from(mApplication);
		mItems = items;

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

		SelectOtherRepositoryRowInfoHolder holder;

		View otherRepositoryRow = convertView;

		// A recycled row keeps its holder in the view tag, so the child views are looked up only
		// when a row is first inflated.
		if (otherRepositoryRow == null) {

			otherRepositoryRow = mInflater.inflate(R.layout.item_select_images_tags, null);
			otherRepositoryRow.setMinimumHeight(55);
			holder = new SelectOtherRepositoryRowInfoHolder();

			holder.otherRepositoryName = (TextView) otherRepositoryRow.findViewById(R.id.textview_image_tags_feature_one);
			holder.selectOtherRepositoryCheckbox = (CheckBox) otherRepositoryRow
					.findViewById(R.id.checkBox_image_tags_feature_one);
			otherRepositoryRow.setTag(holder);

		} else {

			holder = (SelectOtherRepositoryRowInfoHolder) otherRepositoryRow.getTag();
		}
		Repository otherRepository = mItems.get(position);

		// A repository with no name shows blank text, so a recycled row does not keep an old name.
		if (otherRepository.name != null) {
			holder.otherRepositoryName.setText(otherRepository.name);
		} else {
			holder.otherRepositoryName.setText("");
		}

		// Example: a tap on row 2 with the flag false checks row 2 and clears every other row.
		// Tapping row 2 again sets the flag to true, which leaves every row unchecked.
		if (selectedIndex == position) {

			if (!Utils.getBoolForName("UNSELECT_OTHER_REPOSITORY", false)) {
				holder.selectOtherRepositoryCheckbox.setChecked(true);

			} else if (Utils.getBoolForName("UNSELECT_OTHER_REPOSITORY", false)) {

				holder.selectOtherRepositoryCheckbox.setChecked(false);
			}
		} else {

			// Clearing the other rows explicitly matters because a recycled row may still show an
			// earlier check.
			holder.selectOtherRepositoryCheckbox.setChecked(false);
		}
		return otherRepositoryRow;

	}

	/**
	 * Caches the checkbox and name view of one row.
	 */
	static class SelectOtherRepositoryRowInfoHolder {
		CheckBox selectOtherRepositoryCheckbox;
		TextView otherRepositoryName;

	}
}
