/*
 * Searches imaging studies in the background for the ImagesFragment and chooses the endpoint from
 * whichever tab button the fragment has selected. doInBackground reads credentials and builds JSON
 * and authorization headers. It formats args[0] as the search term and args[1] as the timeframe
 * into one of the study search URLs, then parses the reply into a SearchImageResponse tagged with
 * action 202. onPostExecute returns the result to the fragment on the UI thread.
 */
package com.ixnotec.powershare.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.ImagesFragment;
import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.R;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.SearchImageResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchImages extends AsyncTask<String, String, SearchImageResponse> {
	private final String TAG = "SearchImages_AsycTask";
	/**
	 * Cast from the constructor argument; its selectedButton is read during doInBackground to pick
	 * the query.
	 */
	ImagesFragment listener;
	private String accessToken;
	private String password;

	public SearchImages(IAsyncTaskListener listener) {
		this.listener = (ImagesFragment) listener;
	}

	@Override
	protected SearchImageResponse doInBackground(String... args) {
		SearchImageResponse result = new SearchImageResponse();

		String username = PowerShareApplication.getInstance().getCredentials().userName;
		String url = PowerShareApplication.getInstance().getCredentials().url;
		// Only the secret for the active sign-in mode is loaded; the header code below checks the
		// same flag.
		if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
			password = PowerShareApplication.getInstance().getCredentials().passWord;
		} else {
			accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
		}
		String response = null;
		try {
			List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
			headerParams.add(new BasicNameValuePair("Content-Type",
					"application/json"));
			if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
				if (password != null) {
					headerParams
							.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,
									NetworkUtils.generateAuthHeader(username,
											password)));
				}
			} else {
				if (accessToken != null) {
					headerParams
							.add(new BasicNameValuePair(Constants.HEADER_AUTHORIZATION_KEY,
									NetworkUtils
											.generateAuthHeaderUsingAccessToken(accessToken)));
				}
			}

			String searchTerm = URLEncoder.encode(args[0], "UTF-8");
			// Tab 1 and physician tab 1 both search the user's own images, and tab 2 searches
			// shared images without a share type. Physician tabs 2 and 3 add sharetype withme or
			// withgroup.
			if (listener.selectedButton.getId() == R.id.tab_bar_button_1) {
				// Example: with args ("knee", "30") this requests url +
				// "/studies/searchMyImages?end=19&searchTerm=knee&start=0&timeframe=30"; every
				// variant asks for start=0 and end=19.
				response = NetworkUtils.get(String.format(url
						.concat(Constants.URL_SEARCH_MY_IMAGES), searchTerm,
						args[1]), headerParams, null);
			} else if (listener.selectedButton.getId() == R.id.tab_bar_button_2) {
				response = NetworkUtils.get(String.format(url
						.concat(Constants.URL_SEARCH_SHARED_IMAGES), searchTerm,
						args[1]), headerParams, null);

			}
			else if (listener.selectedButton.getId() == R.id.tab_bar_button_1_physician) {
				response = NetworkUtils.get(String.format(url
						.concat(Constants.URL_SEARCH_MY_IMAGES), searchTerm,
						args[1]), headerParams, null);

			}
			else if (listener.selectedButton.getId() == R.id.tab_bar_button_2_physician) {
				// These variants take three format arguments, with the fixed share type placed
				// between the search term and the timeframe to match the placeholder order.
				response = NetworkUtils.get(String.format(url
						.concat(Constants.URL_SEARCH_PHYSICIAN_IMAGES), searchTerm,
						"withme",args[1]), headerParams, null);

			}
			else if (listener.selectedButton.getId() == R.id.tab_bar_button_3_physician) {
				response = NetworkUtils.get(String.format(url
						.concat(Constants.URL_SEARCH_PHYSICIAN_IMAGES), searchTerm,
						"withgroup",args[1]), headerParams, null);

			}

			// If no listed tab is selected, response is still null and the search is reported as
			// an invalid response.
			if (response != null && response.trim().length() > 0) {
				Gson gson = new GsonBuilder().create();
				// The parsed object replaces the empty result before the status fields are set on
				// it.
				result = gson.fromJson(response, SearchImageResponse.class);
				Log.w(TAG, "The response of Search Images is : " + response);
				result.returncode = 1;
				result.action = Constants.ACTION_SEARCH_IMAGES;
				result.message = "Successful";

			} else {
				result.returncode = -1;
				result.message = "Invalid Response.Please try again.";
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			result.returncode = -1;
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(SearchImageResponse result) {
		listener.onCompleted(result);
	}
}
