/*
 * Shows one study's images in a full-screen viewer, with a vertical seek bar to step through the
 * images of a series, a brightness seek bar, and a footer strip of series thumbnails. The fragment
 * starts a StudyDetails task when its view is built. That task and every per-image
 * LoadBasicAuthImage task report back through onCompleted, which tells them apart by the type of
 * result. Each downloaded bitmap goes into a disk cache under the key "series_sequence", and the
 * sequence number is logged in imageCache. The seek bar handler and showImages read bitmaps back
 * from disk, and the bars are enabled only once a series' logged count matches its image count.
 * Flags saved through Utils carry state between these callbacks and the download loop.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.LoadBasicAuthImage;
import com.ixnotec.powershare.api.StudyDetails;
import com.ixnotec.powershare.controls.VerticalSeekBar;
import com.ixnotec.powershare.model.BatchImageLoadResponse;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.model.StudyDetailResponse;
import com.ixnotec.powershare.network.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as listener for its own buttons, thumbnails and seek bars, for its background tasks and for
 * the overflow popup menu, so each callback must branch on view id, seek bar id, menu item id or
 * result type.
 */
public class ImageViewFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, IAsyncTaskListener, PopupMenu.OnMenuItemClickListener {


    /**
     * Fetches the study's series list; it is started once per view creation and cancelled from its
     * progress dialog.
     */
    private StudyDetails studyDetailsTask;
    private String TAG = "ImageViewFragment";
    protected View contentView;
    protected TextView seriesCount;
    protected TextView imageCount;
    protected TextView imageProgress;
    protected TextView level;
    protected TextView window;
    protected VerticalSeekBar imageBar;
    protected LinearLayout footer;
    LinearLayout.LayoutParams imParams;
    private Button back;
    private ImageButton imageViewMore;
    /**
     * The first dialog covers the study detail request and the second covers a series download;
     * each is set to null after dismissal so a later request can create a new one.
     */
    private ProgressDialog studyDetailsProgressDialog, studySeriesProgressDialog;
    /**
     * Created lazily on the first bitmap set into mViewer and reused afterwards, so zoom and pan
     * stay attached to the same view.
     */
    private PhotoViewAttacher mAttacher;
    private ArrayList<Study> imagesArrayList;
    int change = 0;
    /**
     * Index of the series being viewed; callbacks compare each arriving image's series against it
     * to decide whether to update the screen.
     */
    int currentSeries = 0;
    int lastValue;
    int value;
    private int brightness;
    protected PowerShareActivity mActivity;
    protected Study studyDetails;

    /**
     * Holds the bitmap last read from disk for the image bar position; it is dropped on series
     * change so a stale image is not reused.
     */
    private Bitmap originalBitmap;
    /**
     * Maps a series index to the sequence numbers received for it so far; a key with an empty list
     * means downloads were requested but none has arrived.
     */
    private Hashtable<Integer, ArrayList<Integer>> imageCache;
    private LoadBasicAuthImage loadBasicAuthTask;
    /**
     * Every image task started, held weakly so a finished task and its bitmap are not kept.
     */
    private ArrayList<WeakReference<LoadBasicAuthImage>> loadBasicAuthTasks = new ArrayList<WeakReference<LoadBasicAuthImage>>();


    private ImageView mViewer;
    /**
     * Disk-backed store for downloaded bitmaps, keyed as "series_sequence", e.g. "2_5" for the
     * sixth image of the third series.
     */
    private DiskLruImageCache lruImageCache;
    private PowerShareApplication mApplication;
    protected Study study;
    private PopupMenu popupMenu;
    /**
     * Set true as each download task starts and read by onBackPressed to decide whether this
     * fragment handles the back press itself.
     */
    private boolean seriesTaskInProgress = false;
    /**
     * Marks that a thumbnail was tapped; the first image bar move afterwards clears it together
     * with the matching saved flag.
     */
    private boolean seriesChanged;
    private TextView patientImageViewerDOB;
    private TextView patientImageViewerModality;
    private TextView patientImageViewerDescription;
    private TextView patientImageViewerName;
    private TextView patientImageViewerUploadDate;


    /**
     * Used when the framework re-creates the fragment; onCreate then puts the saved study in place.
     */
    public ImageViewFragment() {
        this(null, null);
    }

    /**
     * Wraps the single study in a list so the share screen can receive it, and resets the
     * back-pressed and series-selected flags so downloads from an earlier viewer session cannot
     * block this one.
     */
    public ImageViewFragment(PowerShareActivity activity, Study study) {
        this.mActivity = activity;
        this.study = study;
        imagesArrayList = new ArrayList<>();
        imagesArrayList.add(this.study);
        imageCache = new Hashtable<Integer, ArrayList<Integer>>();
        mApplication = PowerShareApplication.getInstance();
        // The size limit is 400 * 1024 * 1024 = 419,430,400 bytes, and bitmaps are stored as JPEG
        // at quality 100.
        lruImageCache = new DiskLruImageCache(mApplication, "NEW_TEMP_IMAGE_CACHE", 400 * 1024 * 1024,
                Bitmap.CompressFormat.JPEG, 100);
        Utils.saveBoolValueForName("BACK_PRESSED_IMAGE_VIEW_FRAGMENT", false);
        Utils.saveBoolValueForName("ANOTHER SERIES_SELECTED", false);

    }

    /**
     * Used as the button handler of the out-of-memory alert: it sets the back-pressed flag so the
     * download loop stops, cancels the latest image task, empties both caches and closes the
     * activity.
     */
    private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            Utils.saveBoolValueForName("BACK_PRESSED_IMAGE_VIEW_FRAGMENT", true);
            if (mActivity != null) {

                if (loadBasicAuthTask != null) {
                    loadBasicAuthTask.cancel(true);
                }
                if (imageCache != null) {
                    imageCache.clear();

                }
                lruImageCache.clearCache();
                mActivity.finish();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            study = (Study) savedInstanceState.getSerializable("study");
            imagesArrayList.set(0, study);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("study", study);
    }

    /**
     * Binds the views and fills the patient header from the study. It then starts the study detail
     * request, whose result arrives later in onCompleted, so the series list is not available when
     * this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (PowerShareActivity) getActivity();

        contentView = inflater.inflate(R.layout.fragment_image_view, container, false);
        back = (Button) contentView.findViewById(R.id.btn_image_viewer_back);
        imageViewMore = (ImageButton) contentView.findViewById(R.id.btn_image_viewer_more);

        // The popup is anchored to the overflow button and only shown from onClick; its items are
        // routed to onMenuItemClick.
        popupMenu = new PopupMenu(mActivity, imageViewMore);
        popupMenu.getMenuInflater().inflate(R.menu.menu_image_view, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);

        // Shared layout params for every thumbnail added to the footer, so each keeps its own
        // wrap-content size.
        imParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        footer = (LinearLayout) contentView.findViewById(R.id.imageviewer_footer);


        //Initializing the brightness seekBar
        initializeBrightnessSeekBar();

        patientImageViewerName = (TextView) contentView.findViewById(R.id.textview_image_viewer_patient_name);
        patientImageViewerDOB = (TextView) contentView.findViewById(R.id.textview_image_viewer_patient_birthdate);
        patientImageViewerDescription = (TextView) contentView.findViewById(R.id.textview_image_viewer_decription);
        patientImageViewerModality = (TextView) contentView.findViewById(R.id.textview_image_viewer_modality);
        patientImageViewerUploadDate = (TextView) contentView.findViewById(R.id.textview_image_viewer_upload_date);

        // Joins first and last name with a single space when both are present, e.g. "Jane" and
        // "Doe" give "Jane Doe"; when only one name exists it is shown alone.
        if(study.patient.firstName != null && study.patient.lastName!= null) {
            patientImageViewerName.setText(study.patient.firstName.concat(" "+study.patient.lastName));
        } else  if(study.patient.firstName == null) {
            if (study.patient.lastName != null) {
                patientImageViewerName.setText(study.patient.lastName);
            } else {
                patientImageViewerName.setText("");

            }
        } else {
            patientImageViewerName.setText(study.patient.firstName);
        }
        if(study.description != null) {
            patientImageViewerDescription.setText(study.description);
        } else {
            patientImageViewerDescription.setText("");

        }

        if (study.patient.birthDate != null) {
            patientImageViewerDOB.setText(study.patient.birthDate);
        } else {
            patientImageViewerDOB.setText("");

        }

        if(study.modality != null) {
            patientImageViewerModality.setText(study.modality);
        } else {
            patientImageViewerModality.setText("");
        }

        if(study.uploadDate != null) {
            patientImageViewerUploadDate.setText(study.uploadDate);
        } else {
            patientImageViewerUploadDate.setText("");


        }

        back.setOnClickListener(this);
        imageViewMore.setOnClickListener(this);
        imageBar = (VerticalSeekBar) contentView.findViewById(R.id.seekBar_images);
        imageBar.setOnSeekBarChangeListener(this);
        seriesCount = (TextView) contentView.findViewById(R.id.textView_series_count);
        imageCount = (TextView) contentView.findViewById(R.id.textView_image_count);
        imageProgress = (TextView) contentView.findViewById(R.id.textView_image_progress);
        window = (TextView) contentView.findViewById(R.id.textView_window);
        level = (TextView) contentView.findViewById(R.id.textView_level);
        // Placeholder labels shown until the study details arrive and showImages replaces them.
        seriesCount.setText("Series 0 of 0");
        imageCount.setText("Image 0 of 0");
        imageProgress.setText("0 of 0 done");
        window.setText("0");
        level.setText("0");
        mViewer = (ImageView) contentView.findViewById(R.id.study_image_viewer);
        // The task calls back into onStarted and onCompleted on this fragment, passing the study's
        // href as its only argument.
        studyDetailsTask = new StudyDetails(this);
        studyDetailsTask.execute(study.href);
        // Cancelling this dialog cancels the detail request and leaves the viewer through the
        // activity's back handling, so the user is not left on an empty screen.
        if (studyDetailsProgressDialog == null) {
            studyDetailsProgressDialog = ProgressDialog.show(mActivity, "Please wait...", "Loading the study Details");
            studyDetailsProgressDialog.setCancelable(true);
            studyDetailsProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    studyDetailsTask.cancel(true);
                    if (studyDetailsProgressDialog != null && studyDetailsProgressDialog.isShowing()) {
                        studyDetailsProgressDialog.dismiss();
                    }
                    mActivity.onBackPressed();
                }
            });
        }
        // Cleared again after the view is built, so a back press recorded by an earlier instance
        // does not stop the downloads started here.
        Utils.saveBoolValueForName("BACK_PRESSED_IMAGE_VIEW_FRAGMENT", false);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles the back and overflow buttons by id; every other clicked view is treated as a series
     * thumbnail, which carries its series index as an Integer tag.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_image_viewer_back:
                if (mActivity != null) {
                    mActivity.getFragmentManager().popBackStackImmediate();
                }
                break;
            case R.id.btn_image_viewer_more:
                popupMenu.show();
                break;
            default:
                // Only thumbnails of non-empty series get a tag, so taps on empty series fall
                // through without effect.
                if (view.getTag() != null) {
                    int series = (Integer) view.getTag();
                    // Clears the highlight on every footer child first, so exactly the tapped
                    // thumbnail stays dark grey.
                    for (int j = 0; j < footer.getChildCount(); j++) {
                        ImageView thumbnail = (ImageView) footer.getChildAt(j);
                        thumbnail.setBackgroundColor(Color.TRANSPARENT);
                    }
                    view.setSelected(true);
                    view.setBackgroundColor(Color.DKGRAY);
                    currentSeries = series;
                    seriesChanged = true;
                    Utils.saveBoolValueForName("ANOTHER SERIES_SELECTED", true);
                    originalBitmap = null;
                    mViewer = null;
                    mViewer = new ImageView(mApplication);
                    mViewer = (ImageView) contentView.findViewById(R.id.study_image_viewer);
                    // The brightness bar returns to 100, which is the neutral point of
                    // brightnessFilter. Both bars stay disabled until the selected series is fully
                    // loaded.
                    brightnessBar.setProgress(100);
                    brightnessBar.setEnabled(false);
                    imageBar.setProgress(0);
                    imageBar.setEnabled(false);
                    showImages(series);
                }
                break;
        }
    }

    /**
     * Shows the activity's shared loading dialog when a background task starts.
     */
    @Override
    public void onStarted() {
        mActivity.showProgressDialogWithText(getString(R.string.loading));
    }

    /**
     * Single callback for both task types. A StudyDetailResponse builds the series thumbnails and
     * shows the first series, while a BatchImageLoadResponse stores one downloaded image and
     * updates progress. Any null or unknown result shows the generic error dialog.
     */
    @Override
    public void onCompleted(final Object result) {

        // Both progress dialogs are closed before the result is inspected, so an error dialog is
        // never shown behind them.
        if (studyDetailsProgressDialog != null) {
            if (studyDetailsProgressDialog.isShowing()) {
                studyDetailsProgressDialog.dismiss();
            }

            studyDetailsProgressDialog = null;
        }
        if (studySeriesProgressDialog != null && studySeriesProgressDialog.isShowing()) {
            studySeriesProgressDialog.dismiss();
            studySeriesProgressDialog = null;
        }
        if (result == null) {
            Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
        } else if (result instanceof StudyDetailResponse) {
            try {
                StudyDetailResponse response = (StudyDetailResponse) result;
                // A return code of 1 means success; any other value shows the server's message and
                // builds no thumbnails.
                if (response.returncode != 1) {
                    Utils.showErrorDialog(mActivity, response.message);
                } else {
                    studyDetails = response.study;
                    seriesCount.setText(String.format("Series %d of %d", 1, studyDetails.seriesList.size()));
                    // Loads series 0 only when it exists and holds at least one image, which keeps
                    // the get(0) calls in showImages in range.
                    if (studyDetails.seriesList != null && studyDetails.seriesList.size() > 0 &&
                            studyDetails.seriesList.get(0) != null &&
                            studyDetails.seriesList.get(0).getImages() != null
                            && studyDetails.seriesList.get(0).getImages().size() > 0) {
                        currentSeries = 0;
                        showImages(0);
                    }
                    // Builds one thumbnail per series, using the series index as the view id, so
                    // the footer position matches the series index.
                    ImageView[] imageSeriesThumbnailView = new ImageView[studyDetails.seriesList.size()];
                    for (int i = 0; i < studyDetails.seriesList.size(); i++) {
                        imageSeriesThumbnailView[i] = new ImageView(mApplication);
                        imageSeriesThumbnailView[i].setPadding(10, 10, 15, 15);
                        imageSeriesThumbnailView[i].setId(i);
                        // Only series with images get a tag and click listener, so only they react
                        // in onClick.
                        if (studyDetails.seriesList.get(i) != null && studyDetails.seriesList.get(i).getImages().size() > 0) {
                            imageSeriesThumbnailView[i].setTag(i);
                            imageSeriesThumbnailView[i].setOnClickListener(this);
                        }
                        // The first thumbnail starts highlighted to match the series shown by
                        // showImages(0).
                        if (i == 0) {
                            imageSeriesThumbnailView[i].setSelected(true);
                            imageSeriesThumbnailView[i].setBackgroundColor(Color.DKGRAY);
                        }
                        footer.addView(imageSeriesThumbnailView[i], imParams);
                        // Thumbnails are fetched with basic authorization from the stored user
                        // name and password unless single sign-on is enabled, in which case the
                        // stored access token is used. Both requests are scaled and cropped to 85
                        // by 85, with black shown while loading or on error.
                        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            Ion.with(mApplication).load(studyDetails.seriesList.get(i).getThumbnail()).
                                    addHeader("Connection", "keep-alive").addHeader("Proxy-Connection"
                                    , "keep-alive").addHeader("Accept", "image/png").
                                    addHeader("Authorization", NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName,
                                            mApplication.getCredentials().passWord)).withBitmap().resize(85, 85).centerCrop().placeholder(R.color.black).error(R.color.black)
                                    .intoImageView(imageSeriesThumbnailView[i]);
                        } else {
                            Ion.with(mApplication).load(studyDetails.seriesList.get(i).getThumbnail()).
                                    addHeader("Connection", "keep-alive").addHeader("Proxy-Connection"
                                    , "keep-alive").addHeader("Accept", "image/png").
                                    addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken)).
                                    withBitmap().resize(85, 85).centerCrop().placeholder(R.color.black).error(R.color.black)
                                    .intoImageView(imageSeriesThumbnailView[i]);
                        }
                    }
                }
            } catch (Exception exception) {
                Log.w(TAG, exception);
                Utils.showErrorDialog(mActivity, exception.getMessage());
            }

        } else if (result instanceof BatchImageLoadResponse) {
            try {
                BatchImageLoadResponse response = (BatchImageLoadResponse) result;


                // A negative return code reports a failed image download and stores nothing.
                if (response.returncode < 0) {
                    Log.wtf(TAG, response.message);

                    // The out-of-memory case is recognised only by an exact, case-insensitive
                    // match on this message text. It stops further downloads by cancelling the
                    // task and setting the back-pressed flag, which the download loop checks.
                    if(response.message.equalsIgnoreCase("The entire memory allocated is used up by the downloaded images. New images cannot be loaded.")) {
                        Utils.showCustomizedAlertViewWithListener(mActivity, "Out of Memory Error", "The entire memory allocated is used up by the downloaded images. Please relaunch the application.", CustomizedOnClickListener);
                        if (loadBasicAuthTask != null) {
                            loadBasicAuthTask.cancel(true);
                        }
                        Utils.saveBoolValueForName("BACK_PRESSED_IMAGE_VIEW_FRAGMENT", true);

                    } else {
                        Utils.showAlertView(mActivity, "Error", response.message);
                    }
                } else {
                    // Logs the image's sequence number in its series' list, inserting it at the
                    // index given by the return code.
                    imageCache.get(response.series).add(response.returncode, response.sequence);
                    // The key is built before the sequence is incremented below, so image 0 of
                    // series 1 is stored as "1_0", the key that showImages and the seek bar later
                    // read.
                    String key = String.format("%d_%d", response.series, response.sequence);

                    // Skips writing when the cache folder is not writable, so the image is logged
                    // as received but cannot be read back from disk.
                    if (lruImageCache.getCacheFolder().canWrite()) {
                        lruImageCache.put(key, response.image);
                    }
                    // The progress label uses the zero-based sequence plus one, e.g. sequence 4 in
                    // a 20-image series shows "5 of 20". The tag counts received images only while
                    // the series being loaded is the one on screen, and it is reset to 0 when an
                    // image from another series arrives.
                    if (Utils.getBoolForName("SERIES_TASK_IN_PROGRESS", false) && response.series == currentSeries) {
                        int count = (Integer) imageProgress.getTag();
                        imageProgress.setTag(count + 1);
                        imageProgress.setText(String.format("%d of %d", ++response.sequence,
                                studyDetails.seriesList.get(currentSeries).getImages().size()));
                    } else if (response.series != currentSeries) {
                        imageProgress.setTag(0);
                    }
                    // Only the image with return code 0 of the visible series is drawn directly,
                    // and that also closes the series loading dialog; later images are shown only
                    // when the seek bar moves.
                    if (response.series == currentSeries) {
                        if (response.returncode == 0) {
                            setImage(response.image);
                            if (studySeriesProgressDialog != null && studySeriesProgressDialog.isShowing()) {
                                studySeriesProgressDialog.dismiss();
                                studySeriesProgressDialog = null;
                            }
                        }
                    }

                    // A series counts as complete when its logged count equals its image count.
                    // Completion clears the in-progress flag and, for the visible series, enables
                    // both bars and shows the final "N of N".
                    if (imageCache.get(response.series).size() == studyDetails.seriesList.get(response.series).getImages().size()) {
                        Utils.saveBoolValueForName("SERIES_TASK_IN_PROGRESS", false);
                        if (response.series == currentSeries) {

                            imageBar.setEnabled(true);
                            brightnessBar.setEnabled(true);
                            int finalSize = studyDetails.seriesList.get(response.series).getImages().size();
                            imageProgress.setText(String.format("%d of %d", finalSize, finalSize));

                        }
                    }
                }
            } catch (Exception exception) {
                Log.wtf(TAG, exception);
                Utils.showErrorDialog(mActivity, exception.getMessage());
            }
        } else {
            Log.w(TAG, "Unrecognized return object");
            Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
        }
    }

    /**
     * Switches the labels and image bar to the given series, then takes one of three paths. A
     * series never requested starts its downloads. A series with some images received shows image
     * 0 from disk and enables the bars if it is complete. A requested series with nothing received
     * yet only shows a toast.
     */
    private void showImages(int series) {
        try {
            currentSeries = series;
            imageBar.setProgress(0);
            seriesCount.setText(String.format("Series %d of %d", series + 1, studyDetails.seriesList.size()));
            imageCount.setText(String.format("Image %d of %d", 1, studyDetails.seriesList.get(series).getImages().size()));
            int seriesSize = studyDetails.seriesList.get(series).getImages().size();
            Utils.saveBoolValueForName("CAPPING_LARGE_SERIES", false);
            // The bar is zero-based, so a 20-image series gets a maximum of 19, and progress p
            // shows image p + 1.
            imageBar.setMax(seriesSize - 1);
            imageProgress.setText(String.format("%d of %d", 1, studyDetails.seriesList.get(series).getImages().size()));
            imageProgress.setTag(0);
            // Overwrites the "1 of N" text set just above, so "Loading..." is what the user sees
            // until images arrive.
            imageProgress.setText("Loading...");
            // Window and level labels come from the first image of the series and are not updated
            // as the bar moves.
            window.setText(studyDetails.seriesList.get(series).getImages().get(0).getWindowValue());
            level.setText(studyDetails.seriesList.get(series).getImages().get(0).getLevelValue());

            // Creating the entry before downloads start is what lets a second visit to this series
            // take the toast branch instead of downloading again.
            if (!imageCache.containsKey(series)) {
                imageCache.put(series, new ArrayList<Integer>(studyDetails.seriesList.get(series).getImages().size()));
                if (Utils.getBoolForName("ANOTHER SERIES_SELECTED", false)) {
                    Utils.saveBoolValueForName("ANOTHER SERIES_SELECTED", false);
                }

                downloadImages(currentSeries);

            } else if (imageCache.get(series).size() > 0) {
                // Reads image 0 of the series from disk by key, e.g. "3_0" for series 3.
                if (lruImageCache.getCacheFolder().canRead()) {
                    setImage(lruImageCache.getBitmap(String.format("%d_%d", series, 0)));
                }
                int finalSize = studyDetails.seriesList.get(series).getImages().size();
                if (imageCache.get(series).size() == studyDetails.seriesList.get(series).getImages().size()) {

                    imageBar.setEnabled(true);
                    brightnessBar.setEnabled(true);
                    imageProgress.setText(String.format("%d of %d", finalSize, finalSize));
                }
            } else {
                // Reached when downloads for this series were started but no image has come back
                // yet.
                Toast.makeText(mActivity, "The series is loading", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception exception) {
            mActivity.dismissProgressDialog();
            Log.w(TAG, exception);
            Utils.showErrorDialog(mActivity, exception.getMessage());
        }
    }

    /**
     * Starts one LoadBasicAuthImage task per image of the series, each fetching the image's href
     * with ".jpg" appended and reporting through onCompleted. The loop stops as soon as the
     * back-pressed flag is set.
     */
    public void downloadImages(int series) {
        imageBar.setEnabled(false);
        // Each task receives the series index and the image's position, which come back as the
        // series and sequence fields of its response.
        for (int i = 0; i < studyDetails.seriesList.get(series).getImages().size(); i++) {
            String imageUrl = studyDetails.seriesList.get(series).getImages().get(i).getHref() + ".jpg";
            // The flag is re-read on every iteration, so a back press or out-of-memory alert
            // during the loop stops further tasks from starting.
            if (!Utils.getBoolForName("BACK_PRESSED_IMAGE_VIEW_FRAGMENT", false)) {
                {
                    // The field is overwritten on each iteration and keeps only the most recently
                    // started task; the list keeps them all.
                    loadBasicAuthTask = new LoadBasicAuthImage(this);
                    loadBasicAuthTasks.add(new WeakReference<LoadBasicAuthImage>(loadBasicAuthTask));
                    seriesTaskInProgress = true;
                    loadBasicAuthTask.execute(imageUrl, series, i, mViewer);
                    // One dialog covers the whole series. It is created on the first iteration
                    // only, because later iterations find it non-null.
                    if (studySeriesProgressDialog == null) {
                        studySeriesProgressDialog = ProgressDialog.show(mActivity, "Please wait...", "Loading the Study Series");
                        studySeriesProgressDialog.setCancelable(true);
                        studySeriesProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelLoadBasicAuthTasks();
                                if (studySeriesProgressDialog != null && studySeriesProgressDialog.isShowing()) {
                                    studySeriesProgressDialog.dismiss();
                                }
                                studySeriesProgressDialog = null;
                            }
                        });
                    }
                }
            } else {
                if (loadBasicAuthTask != null) {
                    loadBasicAuthTask.cancel(true);
                }
                break;
            }
        }
    }

    /**
     * Cancels every task that is still running, so none reports back, then releases the
     * received-image index and the zoom attacher, then empties the disk cache and deletes its
     * folder, so cached bitmaps do not outlive this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (studyDetailsTask != null) {
            studyDetailsTask.cancel(true);
        }
        cancelLoadBasicAuthTasks();
        if (imageCache != null) {
            imageCache.clear();
            imageCache = null;
        }
        if (mAttacher != null) {
            mAttacher.cleanup();
            mAttacher = null;
        }
        // The folder is deleted after clearing because a directory can only be deleted once it is
        // empty.
        lruImageCache.clearCache();
        lruImageCache.getCacheFolder().delete();
        lruImageCache = null;
    }

    private void cancelLoadBasicAuthTasks() {
        for (WeakReference<LoadBasicAuthImage> taskReference : loadBasicAuthTasks) {
            LoadBasicAuthImage task = taskReference.get();
            if (task != null) {
                task.cancel(true);
            }
        }
    }

    /**
     * Draws a bitmap into the viewer and keeps PhotoViewAttacher in step with it. The attacher is
     * created on first use and update() is called after later changes, so zoom and pan are
     * recomputed for the new bitmap.
     */
    private void setImage(final Bitmap image) {
        try {
            if (mViewer != null) {
                mViewer.setImageBitmap(image);
                // A null mViewer skips drawing entirely, and any exception from the viewer is
                // shown as an error dialog rather than thrown.
                if (mAttacher == null) {
                    mAttacher = new PhotoViewAttacher(mViewer);
                } else {
                    mAttacher.update();
                }
            }
        } catch (Exception ex) {
            Utils.showErrorDialog(mActivity, ex.getMessage());
        }
    }

    /**
     * The brightness bar recolours the current image. The image bar loads the bitmap at its
     * position from disk, but only after the current series has at least one logged image.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()){
            case R.id.seekBar_brightness:
                // The filter is applied to the view rather than the bitmap, so it persists as
                // later bitmaps are set.
                mViewer.setColorFilter(brightnessFilter(progress));
                break;
            case R.id.seekBar_images:
                if (imageCache.containsKey(currentSeries) && (imageCache.get(currentSeries).size() > 0)) {
                    if (imageCache.get(currentSeries).get(progress) != null) {
                        if (seriesChanged) {
                            seriesChanged = false;
                            Utils.saveBoolValueForName("ANOTHER SERIES_SELECTED", false);
                        }
                        originalBitmap = null;
                        int brightnessBarProgress = brightnessBar.getProgress();
                        if (lruImageCache.getCacheFolder().canRead()) {
                            // Reads the image for this bar position, e.g. progress 7 in series 2
                            // reads key "2_7".
                            originalBitmap = lruImageCache.getBitmap(String.format("%d_%d", currentSeries, progress));
                        }
                        // A brightness other than 100 is reapplied before the new bitmap is set,
                        // so stepping through images keeps the chosen brightness.
                        if (brightnessBarProgress != 100) {
                            mViewer.setColorFilter(brightnessFilter(brightnessBarProgress));
                            setImage(originalBitmap);
                        } else {
                            setImage(originalBitmap);
                        }
                        // Shown one-based, so progress 0 of a 20-image series reads "Image 1 of
                        // 20".
                        imageCount.setText(String.format("Image %d of %d", progress + 1, studyDetails.seriesList.get(currentSeries).getImages().size()));

                    }
                }
                break;
        }


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Returns true for every event with no action taken, so any view using this listener consumes
     * its touches.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {

        }
        return true;
    }

    /**
     * Each item replaces the shared background container with another fragment and adds it to the
     * back stack under its own name, so back returns to this viewer. Every click reports true as
     * handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            // The share screen receives the list built in the constructor, which holds only the
            // study this viewer was opened with.
            case R.id.share_image:
                Fragment selectContactShareImageFragment = new SelectContactsShareImageFragment(
                        mActivity, imagesArrayList);

                FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                transaction.replace(R.id.id_background_powershare_image, selectContactShareImageFragment);
                transaction.addToBackStack("shareImageDetails");
                transaction.commit();
                break;
            case R.id.view_report:
               Fragment reportFragment = new StudyDetailFragment((PowerShareActivity)getActivity(), study);
                FragmentTransaction transactionReport = getFragmentManager().beginTransaction();
                transactionReport.replace(R.id.id_background_powershare_image, reportFragment);
                transactionReport.addToBackStack("viewStudyDetails");
                transactionReport.commit();
                break;

            case R.id.image_viewer_help:
                Fragment fragment = new ImageViewerHelpFragment(mActivity);
                FragmentTransaction transactionHelp = getFragmentManager().beginTransaction();
                transactionHelp.replace(R.id.id_background_powershare_image, fragment);
                transactionHelp.addToBackStack("imageViewerHelp");
                transactionHelp.commit();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps a seek bar progress to a colour overlay, with 100 as neutral. Above 100, white is drawn
     * over the image with alpha (progress - 100) * 255 / 100, so 150 gives 127; a progress of 200
     * would give 255.
     */
    public static PorterDuffColorFilter brightnessFilter(int progress){

        PorterDuffColorFilter filter;
        if(progress >= 100){
            int value = ((progress - 100)* 255)/100;
            filter  = new PorterDuffColorFilter(Color.argb(value, 255, 255,
                    255), PorterDuff.Mode.SRC_OVER);
        }
        else {
            // Below 100, black is drawn over the image's own pixels with alpha (100 - progress) *
            // 255 / 100, e.g. 40 gives 153. SRC_ATOP keeps transparent areas unchanged.
            int value = ((100-progress)* 255)/100;
            filter = new PorterDuffColorFilter(Color.argb(value, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }

        return filter;
    }

    /**
     * Initialised in initializeBrightnessSeekBar during onCreateView and used by onClick,
     * onCompleted, showImages and onProgressChanged.
     */
    protected SeekBar brightnessBar;


    /**
     * Starts the bar at 100, the neutral value of brightnessFilter, and leaves it disabled until a
     * series finishes loading.
     */
    private void initializeBrightnessSeekBar() {
        brightnessBar = (SeekBar) contentView.findViewById(R.id.seekBar_brightness);
        brightnessBar.setProgress(100);
        brightnessBar.setEnabled(false);
        brightnessBar.setOnSeekBarChangeListener(this);

    }

    /**
     * Sets the back-pressed flag first so the download loop starts no more tasks. Returns true
     * after popping the back stack itself when a series task was started, and false otherwise so
     * the caller applies its default back handling.
     */
    public boolean onBackPressed() {
        Utils.saveBoolValueForName("BACK_PRESSED_IMAGE_VIEW_FRAGMENT", true);
        if (seriesTaskInProgress) {
            mActivity.getFragmentManager().popBackStackImmediate();
            return true;
        } else {
            return false;
        }
    }
}
