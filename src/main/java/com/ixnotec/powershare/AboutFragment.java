/*
 * Shows a help page bundled in the app's assets inside a WebView, with a back button. The button
 * pops the parent activity's fragment back stack, so the page closes and the fragment underneath
 * it is shown again.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Parent activity, taken from the framework when the view is created; it is used only for back
     * navigation, and onClick checks it for null first.
     */
    PowerShareActivity mActivity;
    WebView webView;
    Button backButton;
    private static final String URL_ABOUT = "file:///android_asset/About.html";

    public AboutFragment() {
    }

    public AboutFragment(PowerShareActivity powerShareActivity) {
        mActivity = powerShareActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View theView) {
        switch (theView.getId()) {

        case R.id.btn_about_back:
            if (mActivity != null) {
                mActivity.getFragmentManager().popBackStackImmediate();
            }
            break;
        default:
            break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();

        // attachToRoot is false because the framework itself attaches the returned view to the
        // container.
        View contentView = inflater.inflate(R.layout.activity_about, container, false);
        webView = (WebView) contentView.findViewById(R.id.web_view_about);
        backButton = (Button) contentView.findViewById(R.id.btn_about_back);
        webView.loadUrl(URL_ABOUT);
        backButton.setOnClickListener(this);
        return contentView;
    }

}
