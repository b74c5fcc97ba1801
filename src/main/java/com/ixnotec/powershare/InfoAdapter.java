/*
 * Draws the info screen's rows, one title each, in the order of the list InfoFragment passes in.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InfoAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * The caller's list is held by reference, so later changes to it show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> mItems;

	public InfoAdapter(PowerShareActivity activity, ArrayList<String> items)
	{
		mInflater = LayoutInflater.from(activity);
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
		// The position doubles as the id, so an id stays tied to a row only while the list keeps
		// its order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		// A recycled row already has the item_info layout, so only a new row is inflated; passing
		// parent with false gives it the right layout params without attaching it.
		if (convertView == null)
			rowView = mInflater.inflate(R.layout.item_info, parent, false);

		TextView titleTextView = (TextView) rowView.findViewById(R.id.text_view_info_title);
		titleTextView.setText(mItems.get(position));
		return rowView;
	}
}
