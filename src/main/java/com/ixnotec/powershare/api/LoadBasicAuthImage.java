/*
 * Downloads one image over HTTP and decodes it into a Bitmap carried in a BatchImageLoadResponse,
 * which is handed to an ImageViewFragment on the UI thread. The request authenticates with either
 * the stored password or the stored access token, chosen by the USER_SSO_ENABLED flag. The
 * connection lives in a field so that both the download's finally block and the cancel callbacks
 * can disconnect it. Delivery is skipped when the fragment has lost its activity or the activity
 * is finishing.
 */
package com.ixnotec.powershare.api;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.ixnotec.powershare.ImageViewFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.BatchImageLoadResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadBasicAuthImage extends AsyncTask<Object, Object, BatchImageLoadResponse> {
	private final String TAG = "LoadBasicAuthImage_AsycTask";
    private String url;
    ImageViewFragment listener;
    private HttpURLConnection conn;
    private String password;
    private String accessToken;
    private int series;

    public LoadBasicAuthImage(ImageViewFragment listener) {
        this.listener = listener;
    }

    @Override
    protected BatchImageLoadResponse doInBackground(Object... params) {
        BatchImageLoadResponse loadResponse = null;
        // A task cancelled before it starts returns null rather than a response.
        if (!isCancelled()) {
            // Expects params as a String url, an Integer series and an Integer image index; these
            // casts sit outside the try, so a wrong type or fewer than three params throws out of
            // doInBackground instead of yielding a -1 response.
            url = (String) params[0];
            series = (Integer) params[1];
            int imageIndex = (Integer) params[2];
            loadResponse = new BatchImageLoadResponse();
            loadResponse.series = series;
            try {
                String userName = PowerShareApplication.getInstance().getCredentials().userName;
                if (!Utils.getBoolForName("USER_SSO_ENABLED", false))
                {
                    password = PowerShareApplication.getInstance().getCredentials().passWord;
                }else {
                    accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
                }
                conn = (HttpURLConnection)new URL(url).openConnection();
                conn.setDoInput(true);
                if (!Utils.getBoolForName("USER_SSO_ENABLED", false)){
                    // With SSO off, a header built from the user name and password is sent, and
                    // with it on, one built from the access token; a null secret leaves the
                    // request without an Authorization header.
                    if (password != null)
                    {
                        conn.setRequestProperty(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeader(userName, password));
                    }
                }else
                {
                    if (accessToken != null)
                    {
                        conn.setRequestProperty(Constants.HEADER_AUTHORIZATION_KEY, NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken));
                    }
                }
                conn.connect();
                InputStream in = conn.getInputStream();
                if (in != null) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inDither = false;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;

                    loadResponse.image = BitmapFactory.decodeStream(in, null, opt);
                    // returncode and sequence both take the image index only on a successful
                    // decode, so image 4 gives returncode 4 and sequence 4, while a null decode
                    // leaves both unset.
                    if(loadResponse.image!=null){
                        loadResponse.returncode = imageIndex;
                        loadResponse.sequence = imageIndex;
                    }
                }
            } catch (OutOfMemoryError oe) {
                // Running out of memory while decoding is caught so the caller gets returncode -1
                // and a message instead of a crash.
                loadResponse.returncode = -1;
                Log.wtf(TAG, oe);
                loadResponse.message = "The entire memory allocated is used up by the downloaded images. New images cannot be loaded.";
            } catch (IOException e) {
                loadResponse.returncode = -1;
                Log.wtf(TAG, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return loadResponse;
    }

    @Override
    protected void onPostExecute(BatchImageLoadResponse result) {
        if(listener.getActivity()==null) {
            // In the framework AsyncTask, cancel(true) sets the cancelled flag even after the work
            // has finished, so the isCancelled() check below then skips delivery.
            cancel(true);
         } else if (listener.getActivity() != null){
            if (listener.getActivity().isFinishing()) {
              return;
            }
        }
        if (!isCancelled()) {
            Utils.saveBoolValueForName("SERIES_TASK_IN_PROGRESS", true);
            listener.onCompleted(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    protected void onCancelled(BatchImageLoadResponse result) {

        // The result is dropped when the fragment is no longer attached to an activity.
        if(listener.getActivity()==null) {
            result = null;
         } else if (listener.getActivity() != null){
            if (listener.getActivity().isFinishing()) {
              return;
            }
        }
        if (result != null && listener != null) {
            if(conn !=null) {
                conn.disconnect();
            }
            listener.onCompleted(result);
        }
    }

}
