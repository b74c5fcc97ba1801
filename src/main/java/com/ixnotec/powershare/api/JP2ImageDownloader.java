/*
 * Runs as a background task whose BatchImageLoadResponse result is handed to an ImageViewFragment
 * on completion, but only while the fragment still has a live, non-finishing activity.
 * Cancellation disconnects the HttpURLConnection held in bitmapConnection, if one was set.
 */
package com.ixnotec.powershare.api;

import com.ixnotec.powershare.ImageViewFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BatchImageLoadResponse;

import java.net.HttpURLConnection;

import nl.changer.polypicker.utils.AsyncTask;

public class JP2ImageDownloader extends AsyncTask<Object, Object, BatchImageLoadResponse> {

    private static final String TAG = "JP2ImageDownloader";
    ImageViewFragment listener;
    HttpURLConnection bitmapConnection;
    private String password;
    private PowerShareApplication mApplication;
    private String accessToken;

    public JP2ImageDownloader(ImageViewFragment listener) {
        this.listener = listener;
        this.mApplication = PowerShareApplication.getInstance();
    }

    @Override
    protected BatchImageLoadResponse doInBackground(Object... params) {
        BatchImageLoadResponse loadResponse = new BatchImageLoadResponse();
        return null;
    }

    @Override
    protected void onPostExecute(BatchImageLoadResponse result) {
        // With no activity the task is cancelled, and delivery below then happens only if
        // isCancelled() is false; a finishing activity returns straight away with nothing
        // delivered.
        if (listener.getActivity() == null) {
            cancel(true);
        } else if (listener.getActivity() != null) {
            if (listener.getActivity().isFinishing()) {
                return;
            }
        }
        if (!isCancelled()) {
            // The SERIES_TASK_IN_PROGRESS flag is stored as true before the listener is called,
            // and only on this normal-completion path.
            Utils.saveBoolValueForName("SERIES_TASK_IN_PROGRESS", true);
            listener.onCompleted(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (bitmapConnection != null) {
            bitmapConnection.disconnect();
        }
    }

    @Override
    protected void onCancelled(BatchImageLoadResponse result) {

        // The result is dropped when the fragment is no longer attached to an activity.
        if (listener.getActivity() == null) {
            result = null;
        } else if (listener.getActivity() != null) {
            if (listener.getActivity().isFinishing()) {
                return;
            }
        }
        // A non-null result that gets this far is still delivered to the listener, after any open
        // connection is closed.
        if (result != null && listener != null) {
            if (bitmapConnection != null) {
                bitmapConnection.disconnect();
            }
            listener.onCompleted(result);
        }
    }

}
