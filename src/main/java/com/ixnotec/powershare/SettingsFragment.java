/*
 * Shows the signed-in user's profile as the application holds it, with the avatar fetched from the
 * server's /rest/avatar endpoint. Change Avatar opens ImagePickerActivity for one image, which is
 * scaled down, compressed to JPEG, Base64 encoded and sent by UploadAvatar; onCompleted shows the
 * new avatar here and in the side menu, or the error.
 */
package com.ixnotec.powershare;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.UploadAvatar;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.model.User;
import com.ixnotec.powershare.network.NetworkUtils;

import java.io.ByteArrayOutputStream;

import nl.changer.polypicker.Config;
import nl.changer.polypicker.ImagePickerActivity;

public class SettingsFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener {

    private static final String TAG = "SettingsFragment";
    /**
     * Request code for the picker, matched in onActivityResult to tell its result apart from any
     * other result delivered to this fragment.
     */
    private static final int INTENT_REQUEST_GET_AVATAR = 604;
    /**
     * Avatars are decoded with the sampling that brings both sides under this many pixels.
     */
    private static final int REQUIRED_SIZE = 512;

    private PowerShareActivity mActivity;
    private ImageView avatarImageView;
    private ProgressDialog processDialog;
    /**
     * The image being uploaded, shown as the avatar once the upload succeeds.
     */
    private Bitmap avatarBitmap;

    public SettingsFragment() {
    }

    /**
     * The activity passed here is replaced in onCreateView by getActivity(), so a fragment the
     * framework re-creates through the empty constructor still gets one.
     */
    public SettingsFragment(PowerShareActivity activity) {
        this.mActivity = activity;
    }

    public static SettingsFragment newInstance(PowerShareActivity activity) {
        return new SettingsFragment(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken again from the attached activity so the field holds the current host, not the one
        // given to the constructor.
        mActivity = (PowerShareActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView nameTextView = (TextView) v.findViewById(R.id.textView_settings_name);
        TextView emailTextView = (TextView) v.findViewById(R.id.textView_settings_email);
        TextView userTypeTextView = (TextView) v.findViewById(R.id.textView_settings_user_type);
        TextView institutionTextView = (TextView) v.findViewById(R.id.textView_settings_institution);
        avatarImageView = (ImageView) v.findViewById(R.id.imageView_settings_avatar);

        // The credentials supply both the fallback name below and the authorization header for the
        // avatar request.
        Credentials credentials = PowerShareApplication.getInstance().getCredentials();
        User user = PowerShareApplication.getInstance().getUserDetails();
        // Without loaded user details only the login name is known, as in the side menu header.
        if (user != null) {
            nameTextView.setText(user.firstName + " " + user.lastName);
            emailTextView.setText(user.emailAddress);
            userTypeTextView.setText(user.userType);
            institutionTextView.setText(user.institutionName);
        } else {
            nameTextView.setText(credentials.userName);
        }

        String authHeader;
        // The stored USER_SSO_ENABLED flag picks the header: without it (the default is false) the
        // user name and password are used; with it, the access token from the OAuth sign-in is
        // used.
        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
            authHeader = NetworkUtils.generateAuthHeader(credentials.userName, credentials.passWord);
        } else {
            authHeader = NetworkUtils.generateAuthHeaderUsingAccessToken(credentials.accessToken);
        }
        // With no server URL there is nothing to fetch, so the bundled avatar is shown straight
        // away.
        if (credentials.url != null) {
            // Ion fetches the PNG asynchronously, shows the bundled avatar while loading, and fits
            // the result into a 75 by 75 square by scaling and center cropping.
            Ion.with(mActivity).load(credentials.url.concat("/rest/avatar"))
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Proxy-Connection", "keep-alive")
                    .addHeader("Accept", "image/png")
                    .addHeader("Authorization", authHeader)
                    .withBitmap()
                    .resize(75, 75)
                    .centerCrop()
                    .placeholder(R.drawable.avatar)
                    .intoImageView(avatarImageView);
        } else {
            avatarImageView.setImageResource(R.drawable.avatar);
        }

        v.findViewById(R.id.btn_menu_settings).setOnClickListener(this);
        v.findViewById(R.id.btn_settings_change_avatar).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_menu_settings:
                if (mActivity != null) {
                    // The menu button hands control back to the activity through
                    // showHideContentView with false.
                    mActivity.showHideContentView(false);
                }
                break;
            case R.id.btn_settings_change_avatar:
                Intent intent = new Intent(mActivity.getApplicationContext(), ImagePickerActivity.class);
                // The selection limit of 1 matches onActivityResult, which reads only the first
                // returned URI.
                Config config = new Config.Builder().setTabBackgroundColor(R.color.white)
                        .setTabSelectionIndicatorColor(R.color.blue).setCameraButtonColor(R.color.green)
                        .setSelectionLimit(1).build();
                // The config is set on the picker class before the activity starts, since it is
                // passed statically and not through the intent.
                ImagePickerActivity.setConfig(config);
                startActivityForResult(intent, INTENT_REQUEST_GET_AVATAR);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code goes to the default handling and uploads
        // nothing.
        if (resultCode != Activity.RESULT_OK || requestCode != INTENT_REQUEST_GET_AVATAR) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Parcelable[] parcelableUris = data.getParcelableArrayExtra(ImagePickerActivity.EXTRA_IMAGE_URIS);
        if (parcelableUris == null || parcelableUris.length == 0) {
            Utils.showAlertView(mActivity, "No Image Selected", "Please select an image");
            return;
        }
        // As in AddImageFragment, the picker's URI text is the image file's path.
        String path = parcelableUris[0].toString();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Powers of two are used because the decoder rounds inSampleSize down to one anyway.
        int scale = 1;
        // The scale doubles until both sides fall below 512. Example: a 3000 by 2000 image gives
        // 1500, 750, then 375 by 250 at scale 8. An unreadable file leaves the bounds at -1, so
        // the loop stops at 1 and the null check below catches it.
        while (bounds.outWidth / scale >= REQUIRED_SIZE || bounds.outHeight / scale >= REQUIRED_SIZE) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        // Kept in the field so onCompleted can show the uploaded image without decoding the file
        // again.
        avatarBitmap = BitmapFactory.decodeFile(path, options);
        if (avatarBitmap == null) {
            Utils.showAlertView(mActivity, "No Image Selected", "Please select a valid image");
            return;
        }
        // NetworkUtils.put decodes the Base64 text back into the JPEG bytes it sends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the full JPEG quality; only the sampling above reduces the size.
        avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        new UploadAvatar(this).execute(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        // The fragment calls onStarted itself, right after starting the task, to show the progress
        // dialog.
        onStarted();
    }

    @Override
    public void onStarted() {
        // Kept in a field so onCompleted can dismiss it when the upload ends.
        processDialog = ProgressDialog.show(mActivity, null, "Uploading Avatar");
    }

    @Override
    public void onCompleted(Object result) {
        // The dialog is dismissed first on every path, including the error paths below.
        if (processDialog != null) {
            processDialog.dismiss();
            processDialog = null;
        }
        if (result == null) {
            Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
            return;
        }
        BasicResponse response = (BasicResponse) result;
        // A return code of 1 means success. Any other code shows the server's message as an error
        // and keeps the old avatar.
        if (response.returncode == 1) {
            avatarImageView.setImageBitmap(avatarBitmap);
            // Asks the activity to redraw the side menu, whose header is built anew on each draw.
            mActivity.onRefreshDrawerLayoutAdapter();
            Utils.showAlertView(mActivity, "Avatar", "Your avatar has been uploaded");
        } else {
            Log.wtf(TAG, response.message);
            Utils.showErrorDialog(mActivity, response.message);
        }
    }
}
