/*
 * Lets the user pick up to ten images and turns each one into a reduced JPEG encoded as Base64
 * text, then opens PatientInformationFragment with the array. A click starts ImagePickerActivity
 * through getImages. Its result arrives in onActivityResult, which loops over the returned URIs.
 * For each, decodeFile writes a downsampled bitmap into the shared scaledBitmap field.
 * generateSelectedScaledBitmapString then encodes that bitmap, so the two calls must stay paired,
 * in that order. enableNextTransaction hands the strings to the next screen.
 */
package com.ixnotec.powershare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import nl.changer.polypicker.Config;
import nl.changer.polypicker.ImagePickerActivity;

/**
 * Suppresses lint warnings about newer API calls for this whole class.
 */
@SuppressLint("NewApi")
public class AddImageFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = AddImageFragment.class.getSimpleName();

    private PowerShareActivity mActivity; // Parent Activity
    private PowerShareApplication mApplication;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the picker's reply.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 603;
    private Button choosePicture;
    private Button menuCancelButton;

    /**
     * Written by decodeFile and read right after it by the caller, so it holds only the most
     * recently decoded image.
     */
    private Bitmap scaledBitmap;
    /**
     * One Base64 string per returned URI, at the same index; a slot stays null when no bitmap was
     * produced.
     */
    private String[] selectedMultipleBitmapString;

    public AddImageFragment() {
        this(null);
    }

    public AddImageFragment(final PowerShareActivity theActivity) {
        super();
        this.mActivity = theActivity;
        mApplication = PowerShareApplication.getInstance();
    }

    /**
     * onCreatView method implementation
     */
    @Override
    public View onCreateView(LayoutInflater theInflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();

        View contentView = theInflater.inflate(R.layout.fragment_add_images, container, false);
        choosePicture = (Button) contentView.findViewById(R.id.btn_take_images_choose_gallery_add_image);

        menuCancelButton = (Button) contentView.findViewById(R.id.btn_add_image_cancel);
        choosePicture.setOnClickListener(this);
        menuCancelButton.setOnClickListener(this);

        return contentView;

    }

    private void getImages() {
        Intent intent = new Intent(mActivity.getApplicationContext(), ImagePickerActivity.class);
        // Set config
        Config config = new Config.Builder().setTabBackgroundColor(R.color.white)
                .setTabSelectionIndicatorColor(R.color.blue).setCameraButtonColor(R.color.green)
                .setSelectionLimit(10).build();
        // The picker reads its settings from a static config, so it must be set before the
        // activity starts; the selection limit caps a pick at ten images.
        ImagePickerActivity.setConfig(config);
        // Starting from the fragment, not the activity, routes the result to this fragment's
        // onActivityResult.
        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
    }

    @Override
    public void onClick(View theView) {
        switch (theView.getId()) {
        case R.id.btn_add_image_cancel:

            if (mActivity != null) {
                mActivity.getFragmentManager().popBackStackImmediate();
            }

            break;

        case R.id.btn_take_images_choose_gallery_add_image:
            getImages();
            break;
        default:

            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored without any message.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case INTENT_REQUEST_GET_IMAGES:
                Parcelable[] parcelableUris = data.getParcelableArrayExtra(ImagePickerActivity.EXTRA_IMAGE_URIS);

                // A null or empty selection shows an alert and stops before any decoding.
                if (parcelableUris == null || parcelableUris.length == 0) {
                    Utils.showAlertView(mActivity, "No Image Selected", "Please select an image");
                    return;
                }
                Uri[] uris = new Uri[parcelableUris.length];
                // System.arraycopy stores each Parcelable into the Uri array; an element that is
                // not a Uri would raise ArrayStoreException.
                System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
               
                if (uris.length != 0) {
                       selectedMultipleBitmapString = new String[uris.length];
                   
                       for(int i = 0;i<uris.length;i++)
                       {
                           
                           final String selectedImagePath = uris[i].toString();
                          
                              // The result is delivered through the scaledBitmap field, not a
                              // return value.
                              AddImageFragment.this.decodeFile(selectedImagePath);
                        if (scaledBitmap != null)
                        {
                            // Get scaled,compressed bitmap string.
                            selectedMultipleBitmapString[i] = AddImageFragment.this.generateSelectedScaledBitmapString(scaledBitmap);
                        } 
                       }
                       
                      // Moves on only when every image decoded; otherwise asks for valid images.
                      if(!Arrays.asList(selectedMultipleBitmapString).contains(null)){
                          
                          AddImageFragment.this.enableNextTransaction(selectedMultipleBitmapString);
                      } else {
                          Utils.showAlertView(mActivity, "No Image Selected", "Please select a valid image");
                      }
                }
                else
                {
                    Utils.showAlertView(mActivity, "No Image Selected", "Please select a valid image");
                    return; 
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    private void decodeFile(String selectedImagePath) {
        
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, boundsOptions);

            final int REQUIRED_SIZE = 1024;

            // Find the correct scale value. It should be the power of 2.
            int sampledWidth = boundsOptions.outWidth, sampledHeight = boundsOptions.outHeight;
            // Halves both sides until each is below 1024. Example: 3000x2000 becomes 1500x1000
            // with scale 2, then 750x500 with scale 4, so the image decodes at about 750x500.
            int scale = 1;
            boolean shrinking = true;
            while (shrinking) {
                if ((sampledWidth < REQUIRED_SIZE) && (sampledHeight < REQUIRED_SIZE))
                    shrinking = false;
                else {
                    sampledWidth /= 2;
                    sampledHeight /= 2;
                    scale *= 2;
                }
            }

            // Decode with inSampleSize
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = scale;
            // Both branches end by assigning a new decode to scaledBitmap.
            if (scaledBitmap == null) {
                scaledBitmap = BitmapFactory.decodeFile(selectedImagePath, sampleOptions);
            } else {
                scaledBitmap = null;
                scaledBitmap = BitmapFactory.decodeFile(selectedImagePath, sampleOptions);
            }
    }

   
    /**
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which wraps the output in
     * lines; a null bitmap yields null.
     */
    public String generateSelectedScaledBitmapString(Bitmap scaledBitmap) {
        ByteArrayOutputStream bArrayOutput = new ByteArrayOutputStream();
        String bitmapString = null;
        Bitmap localBitmap = scaledBitmap;
        if (localBitmap != null) {
            localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bArrayOutput);
            byte[] byteArray = bArrayOutput.toByteArray();
            bitmapString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            return bitmapString;
        }
        return bitmapString;
    }

   
    /**
     * Replaces the shared content container and adds a named back stack entry, so back returns to
     * this screen.
     */
    public void enableNextTransaction(String[] bitmapStrings) {
        // Add patient information.
        Fragment patientInformationFragment = new PatientInformationFragment(mActivity, bitmapStrings);
        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
        transaction.replace(R.id.id_background_powershare_image, patientInformationFragment);
        transaction.addToBackStack("addPatientInformationWithImage");
        transaction.commit();
    }
}
