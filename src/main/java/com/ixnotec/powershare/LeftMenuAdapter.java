/*
 * The side menu: the account header, then the images, contacts, about, settings and log out rows.
 * Each row's item and id is its title's string resource ID, which PowerShareActivity.onItemClick
 * switches on; the header's is 0, which matches no case.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class LeftMenuAdapter extends BaseMenuAdapter {

    private static final int HEADER = 0;

    public LeftMenuAdapter() {
        mItems = new ArrayList<Integer>();
        mItems.add(HEADER);
        mItems.add(R.string.images);
        mItems.add(R.string.contacts);
        mItems.add(R.string.about);
        mItems.add(R.string.settings);
        mItems.add(R.string.log_out);
    }

    /**
     * Rows are built anew each time, so the header shows the latest user details and avatar after
     * notifyDataSetChanged.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int menuTitleId = getItem(position);
        if (menuTitleId == HEADER) {
            return createHeaderView(menuTitleId, inflater);
        }
        return createItemView(menuTitleId, inflater);
    }
}
