/*
 * Shows the image viewer's help text with a back button that pops the activity's back stack,
 * returning to the viewer.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ImageViewerHelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Set again from getActivity() in onCreateView, so it may be null only if the fragment is
     * detached, and then the back button does nothing.
     */
    PowerShareActivity mActivity;
    Button backButton;

    public ImageViewerHelpFragment() {
    }

    public ImageViewerHelpFragment(PowerShareActivity powerShareActivity) {
        mActivity = powerShareActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();
        View contentView = inflater.inflate(R.layout.fragment_image_viewer_help, container, false);
        backButton = (Button) contentView.findViewById(R.id.btn_image_viewer_help_back);
        backButton.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View theView) {
        switch (theView.getId()) {
        case R.id.btn_image_viewer_help_back:
            if (mActivity != null) {
                // The pop runs at once instead of being queued, so the viewer is back on screen
                // when the click handler returns.
                mActivity.getFragmentManager().popBackStackImmediate();
            }
            break;
        default:
            break;
        }
    }
}
