/*
 * Base list adapter over a list of Study objects that always shows one more row than the data
 * holds. Data rows are drawn by the subclass's getDataRow and are the only clickable rows. The
 * extra last row is a footer that shows a loading layout until setServerListSize gives a positive
 * total and the loaded rows reach it; from then on it shows end-of-list text.
 */
package com.ixnotec.powershare;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnotec.powershare.model.Study;

import java.util.ArrayList;

public abstract class GenericAdapter<T> extends BaseAdapter {
	public static final int VIEW_TYPE_LOADING = 0;
	public static final int VIEW_TYPE_ACTIVITY = 1;
	PowerShareApplication mApplication;
	/**
	 * -1 means the server total is unknown, and the footer keeps showing the loading layout.
	 */
	protected int serverListSize = -1;
	protected ArrayList<Study> dataList;

	private LayoutInflater mInflater;

	public GenericAdapter(LayoutInflater inflater, ArrayList<Study> data) {
		mInflater = inflater;
		dataList = data;
		mApplication = PowerShareApplication.getInstance();
	}

	public void setServerListSize(int rows) {
		serverListSize = rows;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only data rows are clickable; the footer row is not.
		return (getItemViewType(position) == VIEW_TYPE_ACTIVITY);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// The extra row is the footer.
		return dataList.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with 10 studies, positions 0 to 9 are data rows and position 10 is the footer.
		return position >= dataList.size() ? VIEW_TYPE_LOADING
				: VIEW_TYPE_ACTIVITY;
	}

	@Override
	public Study getItem(int position) {
		return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? dataList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The footer gets id -1; data rows use their position as their id.
		return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == VIEW_TYPE_LOADING ? getFooterView(
				position, convertView, parent) : getDataRow(position,
				convertView, parent);
	}

	public abstract View getDataRow(int position, View convertView,
			ViewGroup parent);

	public View getFooterView(int position, View convertView, ViewGroup parent) {
		// Example: with a server total of 10 and 10 rows loaded, the footer at position 10 meets
		// 10 >= 10 and shows the end text.
		if (position >= serverListSize && serverListSize > 0) {
			TextView tv = new TextView(mApplication);
			tv.setHint("Reached the last row.");
			tv.setHintTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			return tv;
		}
		// Otherwise the loading layout is inflated only when there is no view to reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_images_progress,
					parent, false);
		}
		return convertView;
	}

}
