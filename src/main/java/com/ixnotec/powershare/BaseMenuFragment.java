/*
 * Fragment base that forwards each list item click, with its arguments unchanged, to the host
 * activity's onItemClick; the host must be a PowerShareActivity or the cast throws.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

/**
 * This class is to handle common tasks shared between left menu items click performed on ListFragment implemented classes.
 */
public class BaseMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((PowerShareActivity)getActivity()).onItemClick(parent,view,position,id);
    }
}
