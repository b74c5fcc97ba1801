/*
 * Runs a scrolling list of imaging studies with one of two tab sets, chosen by a stored physician
 * flag: two tabs for ordinary users and three for physicians. A week/month/year/all filter bar and
 * a search box sit on top. Lifecycle callbacks, pull-to-refresh and tab clicks all lead into
 * loadData or loadPhysicianData, which either show a cached static list through selectTab or start
 * an async task with this fragment as listener. Tasks call back through onStarted and onCompleted,
 * which switch on the response action code to store a first page, splice in a later page, or show
 * search results. Most state lives twice, in fields and in named stored flags read through Utils,
 * so flags must be written before the code that reads them runs.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.MyImages;
import com.ixnotec.powershare.api.MyPhysicianImages;
import com.ixnotec.powershare.api.SearchImages;
import com.ixnotec.powershare.api.SharedImages;
import com.ixnotec.powershare.api.SharedWithGroupImages;
import com.ixnotec.powershare.api.SharedWithMeImages;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.ImagesResponse;
import com.ixnotec.powershare.model.SearchImageResponse;
import com.ixnotec.powershare.model.Study;

import java.util.ArrayList;

/**
 * Acts as its own listener for list items, pull-to-refresh, button clicks, async task callbacks
 * and the search box's editor action, so every view wired in onCreateView and every task started
 * here calls back into this one instance.
 */
public class ImagesFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        IAsyncTaskListener, TextView.OnEditorActionListener {
    public ListView mListView;
    /**
     * Ordinary-user tabs and the date filter buttons; loadData and the click handler compare
     * selectedButton against these fields by identity, so they must be the same objects as the
     * ones found in onCreateView.
     */
    Button myImagesButton, sharedImagesButton, week, month, year, all;
    /**
     * Physician tabs; they stay null for ordinary users because onCreateView only looks them up in
     * the physician branch.
     */
    Button myImagesPhysicianButton, sharedWithMePhysicianButton, sharedWithGroupPhysicianButton;
    /**
     * Shown while a request is running and hidden again in onCompleted.
     */
    TextView mRequestImageTextView;
    EditText mSearchEditText;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageButton menuButton;
    private String TAG = "ImagesFragment";
    /**
     * Adapters are static, so they outlive any one fragment instance; selectTab builds each only
     * while it is null and otherwise reuses it, including after the fragment is created again.
     */
    public static ImagesAdapter<Study> myImagesAdapter, sharedImagesAdapter, myPhysicianImagesAdapter, sharedWithMeImagesAdapter, sharedWithGroupImagesAdapter;
    public LinearLayout tabLayout, tabButtonLayout, tabButtonPhysicianLayout;
    /**
     * Cached tab lists, static like the adapters; null means nothing has been stored yet, and
     * onCompleted treats a reply as a first page only while the matching list is null.
     */
    public static ArrayList<Study> myImages, sharedImages, myPhysicianImages, sharedWithMeImages, sharedWithGroupImages;
    /**
     * Results of the latest search per tab; each search reply replaces the list and gets a new
     * adapter, so these lists are never paged.
     */
    public ArrayList<Study> searchMyImages, searchSharedImages, searchMyPhysicianImages, searchSharedWithMePhysicianImages,
            searchSharedWithGroupPhysicianImages;
    protected PowerShareActivity mActivity;
    public ImageButton addImagesButton;
    /**
     * Created by onStarted only in search mode and dismissed and nulled in onCompleted, so at most
     * one dialog handle is held at a time.
     */
    private ProgressDialog processDialog;
    /**
     * Whether the latest page for that list came back shorter than pageSize. Each is mirrored into
     * a stored flag (IS_LAST_ROW for my images, IS_SHARED_LAST_ROW for shared,
     * IS_MYIMAGES_PHYSICIAN_LAST_ROW for physician my images) that selectTab and onClick read
     * instead of the field.
     */
    private boolean isMyLastRow, isSharedLastRow, isMyImagesPhysicianLastRow;
    /**
     * Which tab is current, mirrored into stored flags so that onCreateView can highlight the same
     * tab when the view is rebuilt.
     */
    private boolean isSharedImagesTab, isMyImagesTab, isMyPhysicianTab, isSharedWithMeTab, isSharedWithGroupTab;
    /**
     * selectedButton is the current tab and selectedSearchButton the current date filter; the load
     * paths, startSearch and onCompleted all pick their target from these two.
     */
    public Button selectedButton, selectedSearchButton;
    private PowerShareApplication mApplication;
    /**
     * Replaced each time a first page arrives; onCompleted writes its isPagingRequest field when a
     * later page comes in.
     */
    private ImagesScrollListener imagesScrollListener;
    /**
     * Initial value only: the constructor overwrites it and stores it as SEARCH_IMAGES_FRAGMENT,
     * and the rest of the class reads that stored flag rather than this field.
     */
    private boolean searchFunctionality = false;
    /**
     * A reply of exactly this many studies counts as a full page that may be followed by more, a
     * shorter one as the last page; it also sets the insert offset for later pages.
     */
    private int pageSize = 20;
    /**
     * Page numbers used to place appended pages: a page with index n is inserted at pageSize * n -
     * pageSize, so index 3 lands at offset 40. They start at 0 and are package-visible.
     */
    int myPagingIndex = 0, sharedPagingIndex = 0, myPhysicianPagingIndex = 0;
    /**
     * Reset in onCreate and onCreateView from the stored LOGGED_IN_USER_PHYSICIAN flag; onResume
     * and onRefresh use it to choose between loadData and loadPhysicianData.
     */
    private boolean isPhysician;

    /**
     * Writes both arguments to stored flags right away, so the search mode and user type can be
     * read before onCreate runs; onCreate and onCreateView read the flags, not the arguments.
     */
    public ImagesFragment(boolean search, boolean isPhysician) {

        this.searchFunctionality = search;
        this.isPhysician = isPhysician;

        Utils.saveBoolValueForName("LOGGED_IN_USER_PHYSICIAN", this.isPhysician);
        Utils.saveBoolValueForName("SEARCH_IMAGES_FRAGMENT", this.searchFunctionality);

    }

    /**
     * Used when the framework re-creates the fragment; it writes no flags, so the stored ones stay.
     */
    public ImagesFragment() {
    }

    /**
     * Seeds the tab flags to the first tab of whichever tab set the stored user type picks, so
     * onCreateView starts on that first tab each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivity = (PowerShareActivity) getActivity();
        mApplication = PowerShareApplication.getInstance();

        // The else-if tests the same flag again, so exactly one of the two branches runs.
        if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
            isPhysician = false;
            isMyImagesTab = true;
            isSharedImagesTab = false;
            Utils.saveBoolValueForName("MY_IMAGES_TAB", isMyImagesTab);
            Utils.saveBoolValueForName("SHARED_IMAGES_TAB", isSharedImagesTab);
        } else if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
            isPhysician = true;
            isMyPhysicianTab = true;
            isSharedWithMeTab = false;
            isSharedWithGroupTab = false;
            Utils.saveBoolValueForName("MY_PHYSICIAN_TAB", isMyPhysicianTab);
            Utils.saveBoolValueForName("SHARED_WITH_ME_TAB", isSharedWithMeTab);
            Utils.saveBoolValueForName("SHARED_WITH_GROUP_TAB", isSharedWithGroupTab);
        }

    }

    /**
     * Inflates the layout, wires the tab set matching the stored user type and hides the other,
     * restores the highlighted tab from the stored tab flags, and wires the filter bar, add
     * button, search box and refresh layout. Everything here must exist before onResume loads
     * data, since the load paths touch the list view and refresh layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_images, container, false);
        mListView = (ListView) contentView.findViewById(R.id.list_view_images);
        tabLayout = (LinearLayout) contentView.findViewById(R.id.tab_search_bar);
        tabButtonLayout = (LinearLayout) contentView.findViewById(R.id.tab_bar);
        tabButtonPhysicianLayout = (LinearLayout) contentView.findViewById(R.id.tab_bar_physician);
        mListView.setOnItemClickListener(this);
        menuButton = (ImageButton) contentView.findViewById(R.id.btn_menu_images);
        // Only the two-tab bar is looked up and shown here; the physician buttons stay null.
        if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
            isPhysician = false;
            myImagesButton = (Button) contentView.findViewById(R.id.tab_bar_button_1);
            sharedImagesButton = (Button) contentView.findViewById(R.id.tab_bar_button_2);
            myImagesButton.setOnClickListener(this);
            sharedImagesButton.setOnClickListener(this);
            tabButtonLayout.setVisibility(View.VISIBLE);
            tabButtonPhysicianLayout.setVisibility(View.GONE);
            // Restores the tab chosen before the view was rebuilt; when both flags are false, or
            // both true, the shared tab is chosen.
            if (Utils.getBoolForName("MY_IMAGES_TAB", false) && !Utils.getBoolForName("SHARED_IMAGES_TAB", false)) {
                selectButton(myImagesButton);
            } else {
                selectButton(sharedImagesButton);
            }
            isMyLastRow = false;
            isSharedLastRow = false;
        } else if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
            isPhysician = true;
            myImagesPhysicianButton = (Button) contentView.findViewById(R.id.tab_bar_button_1_physician);
            sharedWithMePhysicianButton = (Button) contentView.findViewById(R.id.tab_bar_button_2_physician);
            sharedWithGroupPhysicianButton = (Button) contentView.findViewById(R.id.tab_bar_button_3_physician);
            myImagesPhysicianButton.setOnClickListener(this);
            sharedWithMePhysicianButton.setOnClickListener(this);
            sharedWithGroupPhysicianButton.setOnClickListener(this);
            tabButtonLayout.setVisibility(View.GONE);
            tabButtonPhysicianLayout.setVisibility(View.VISIBLE);
            // Highlights the first physician tab before the stored flags are checked; the calls
            // below move the highlight when another tab was saved.
            selectButton(myImagesPhysicianButton);
            isMyImagesPhysicianLastRow = false;
            // Shared-with-me wins when both shared flags are true; the group tab is picked only
            // when the shared-with-me flag is false and the group flag true.
            if (!Utils.getBoolForName("SHARED_WITH_GROUP_TAB", false) && !Utils.getBoolForName("SHARED_WITH_ME_TAB", false)) {
                selectButton(myImagesPhysicianButton);
            } else
                if (Utils.getBoolForName("SHARED_WITH_ME_TAB", false)) {
                    selectButton(sharedWithMePhysicianButton);
                } else {
                    selectButton(sharedWithGroupPhysicianButton);
                }
        }
        week = (Button) contentView.findViewById(R.id.tab_search_bar_week);
        month = (Button) contentView.findViewById(R.id.tab_search_bar_button_month);
        year = (Button) contentView.findViewById(R.id.tab_search_bar_year);
        all = (Button) contentView.findViewById(R.id.tab_search_bar_all);
        addImagesButton = (ImageButton) contentView.findViewById(R.id.btn_add_images);
        // The date filter starts on all every time the view is built, whatever filter was in use
        // before.
        selectSearchButton(all);
        menuButton.setOnClickListener(this);
        week.setOnClickListener(this);
        month.setOnClickListener(this);
        year.setOnClickListener(this);
        all.setOnClickListener(this);

        // The add button is shown and given a click listener only when the stored upload-URL flag
        // is set; otherwise it is hidden and has no listener.
        if (Utils.getBoolForName("UPLOAD_IMAGES_URL_PRESENT", false)) {
            addImagesButton.setVisibility(View.VISIBLE);
            addImagesButton.setOnClickListener(this);
        } else
            if (!Utils.getBoolForName("UPLOAD_IMAGES_URL_PRESENT", false)) {
                addImagesButton.setVisibility(View.GONE);
            }

        mRequestImageTextView = (TextView) contentView.findViewById(R.id.text_view_images);
        mSearchEditText = (EditText) contentView.findViewById(R.id.text_edit_search_image);
        // A single-line box, so the keyboard's action key or Enter reaches onEditorAction instead
        // of inserting a newline.
        mSearchEditText.setHint(getResources().getString(R.string.search_lastname));
        mSearchEditText.setSingleLine(true);
        mSearchEditText.setOnEditorActionListener(this);
        // Pull-to-refresh calls onRefresh, which reloads the current tab.
        mSwipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.progress_1, R.color.progress_2, R.color.progress_3, R.color.progress_4);

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    /**
     * Reloads the current tab each time the fragment resumes, unless the stored APPLICATION_LOCKED
     * flag is set; both loaders also return at once while the stored search flag is on.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        if (!Utils.getBoolForName("APPLICATION_LOCKED", false)) {
            if (!isPhysician) {
                loadData();
            } else {
                loadPhysicianData();
            }
        }
    }

    /**
     * Adds nothing to the saved state; the tab choice survives through the stored tab flags
     * instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Leaves search in the normal view: hides the date bar, empties the search box and stored
     * server text, resets the filter to all and reloads the current tab. Does nothing while the
     * stored SEARCH_IMAGES_FRAGMENT flag is on, and needs onCreateView to have run, since it reads
     * views and selectedSearchButton.
     */
    public void clearSearchImages() {
        if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
            if (tabLayout.getVisibility() == View.VISIBLE) {
                tabLayout.setVisibility(View.GONE);
            }
            // The box is cleared together with the stored SERVER_SEARCH_TEXT, so no old search
            // text stays stored.
            if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                mSearchEditText.setText("");
                Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
            }
            // selectedSearchButton is set to all in onCreateView, so it is non-null once the view
            // exists.
            if (selectedSearchButton.getId() != R.id.tab_search_bar_all) {
                selectSearchButton(all);
            }

            // With no tab highlighted the reload is skipped, since both loaders need
            // selectedButton to know what to fetch.
            if (selectedButton != null) {
                if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
                    loadData();
                } else
                    if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
                        loadPhysicianData();
                    }
            }
        }
    }

    /**
     * Returns true when the back press ended search mode, after clearing the stored search text
     * and search flag; returns false outside search mode so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
            Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
            searchFunctionality = false;
            Utils.saveBoolValueForName("SEARCH_IMAGES_FRAGMENT", false);
            handled = true;
        }
        return handled;
    }

    /**
     * Highlights the tab and shows its cached list. The static adapter is built on first use,
     * otherwise notified of changes and attached again only when the list view holds a different
     * adapter. Beyond the highlight, nothing happens in search mode or while the tab's list is
     * null.
     */
    public void selectTab(Button selectedTab) {
        selectButton(selectedTab);
        switch (selectedTab.getId()) {
            case R.id.tab_bar_button_1:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false) && myImages != null) {
                    if (myImagesAdapter == null) {
                        myImagesAdapter = new ImagesAdapter<Study>(this, myImages);
                        // When the my-images last-row flag is set the whole list is held, so its
                        // current size is passed as the server list size.
                        if (Utils.getBoolForName("IS_LAST_ROW", false)) {
                            myImagesAdapter.setServerListSize(myImages.size());
                            myImagesAdapter.notifyDataSetChanged();
                        }
                        mListView.setAdapter(myImagesAdapter);
                        // Ends the spinner started by loadData or onStarted now that a list is on
                        // screen.
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else
                        if (myImagesAdapter != null) {
                            myImagesAdapter.notifyDataSetChanged();
                            // The adapter is attached again only when needed, so a list already
                            // showing this adapter keeps it.
                            if (mListView.getAdapter() != myImagesAdapter) {
                                mListView.setAdapter(myImagesAdapter);
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                }
                break;
            case R.id.tab_bar_button_2:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false) && sharedImages != null) {
                    if (sharedImagesAdapter == null) {
                        sharedImagesAdapter = new ImagesAdapter<Study>(this, sharedImages);
                        if (Utils.getBoolForName("IS_SHARED_LAST_ROW", false)) {
                            sharedImagesAdapter.setServerListSize(sharedImages.size());
                            sharedImagesAdapter.notifyDataSetChanged();
                        }
                        mListView.setAdapter(sharedImagesAdapter);
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else
                        if (sharedImagesAdapter != null) {
                            sharedImagesAdapter.notifyDataSetChanged();
                            if (mListView.getAdapter() != sharedImagesAdapter) {
                                mListView.setAdapter(sharedImagesAdapter);
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                }
                break;
            case R.id.tab_bar_button_1_physician:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false) && myPhysicianImages != null) {
                    if (myPhysicianImagesAdapter == null) {
                        myPhysicianImagesAdapter = new ImagesAdapter<Study>(this, myPhysicianImages);
                        if (Utils.getBoolForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW", false)) {
                            myPhysicianImagesAdapter.setServerListSize(myPhysicianImages.size());
                            myPhysicianImagesAdapter.notifyDataSetChanged();
                        }
                        mListView.setAdapter(myPhysicianImagesAdapter);
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else
                        if (myPhysicianImagesAdapter != null) {
                            myPhysicianImagesAdapter.notifyDataSetChanged();
                            if (mListView.getAdapter() != myPhysicianImagesAdapter) {
                                mListView.setAdapter(myPhysicianImagesAdapter);
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                }
                break;
            case R.id.tab_bar_button_2_physician:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false) && sharedWithMeImages != null) {
                    if (sharedWithMeImagesAdapter == null) {
                        sharedWithMeImagesAdapter = new ImagesAdapter<Study>(this, sharedWithMeImages);
                        // The two physician shared tabs always pass their size, since onCompleted
                        // stores their replies whole and never pages them.
                        sharedWithMeImagesAdapter.setServerListSize(sharedWithMeImages.size());
                        mListView.setAdapter(sharedWithMeImagesAdapter);
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else
                        if (sharedWithMeImagesAdapter != null) {
                            sharedWithMeImagesAdapter.notifyDataSetChanged();
                            if (mListView.getAdapter() != sharedWithMeImagesAdapter) {
                                mListView.setAdapter(sharedWithMeImagesAdapter);
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                }
                break;
            case R.id.tab_bar_button_3_physician:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false) && sharedWithGroupImages != null) {
                    if (sharedWithGroupImagesAdapter == null) {
                        sharedWithGroupImagesAdapter = new ImagesAdapter<Study>(this, sharedWithGroupImages);
                        sharedWithGroupImagesAdapter.setServerListSize(sharedWithGroupImages.size());
                        mListView.setAdapter(sharedWithGroupImagesAdapter);
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else
                        if (sharedWithGroupImagesAdapter != null) {
                            sharedWithGroupImagesAdapter.notifyDataSetChanged();
                            if (mListView.getAdapter() != sharedWithGroupImagesAdapter) {
                                mListView.setAdapter(sharedWithGroupImagesAdapter);
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                }
                break;
        }
    }

    /**
     * Installs a fresh scroll listener; onCompleted calls this whenever a first page arrives,
     * before storing the list, so each newly loaded list starts with a new listener.
     */
    public void initializeScrollListener() {
        imagesScrollListener = new ImagesScrollListener(4, 20, 0, this);
        mListView.setOnScrollListener(imagesScrollListener);
    }

    /**
     * Moves the tab highlight: the previous tab gets the normal shade and font back, the new one
     * gets the selected shade and bold, and selectedButton then names the current tab for later
     * loads, searches and results.
     */
    public void selectButton(Button button) {
        if (selectedButton != null) {
            deselectButton(selectedButton);
        }
        selectedButton = button;
        selectedButton.setBackgroundColor(Color.rgb(217, 219, 223));
        selectedButton.setTypeface(null, Typeface.BOLD);
    }

    /**
     * The same highlight logic for the date filter bar, kept apart so that one tab and one filter
     * are highlighted at the same time.
     */
    public void selectSearchButton(Button button) {
        if (selectedSearchButton != null) {
            deselectButton(selectedSearchButton);
        }
        selectedSearchButton = button;
        selectedSearchButton.setBackgroundColor(Color.rgb(217, 219, 223));
        selectedSearchButton.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Restores the normal shade and font; used for both tab and filter buttons.
     */
    private void deselectButton(Button button) {
        button.setBackgroundColor(Color.rgb(233, 235, 239));
        button.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Pull-to-refresh reloads the current tab for the user type; in search mode both loaders do
     * nothing.
     */
    @Override
    public void onRefresh() {
        if (!isPhysician) {
            loadData();
        } else {
            loadPhysicianData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

    }

    /**
     * Shows the date filter bar and, for a non-empty key, stores it as SERVER_SEARCH_TEXT and runs
     * a search task with the key and the current filter word; a null or empty key only shows the
     * bar. Results come back in onCompleted under action 202 and go to the tab highlighted at that
     * time.
     */
    public void startSearch(String searchKey) {

        if (tabLayout.getVisibility() == View.GONE) {
            tabLayout.setVisibility(View.VISIBLE);
        }

        if (searchKey != null && searchKey.length() > 0) {
            Utils.saveStringValueForName("SERVER_SEARCH_TEXT", searchKey);
            // A search runs only with a tab highlighted, because onCompleted picks the target list
            // from selectedButton.
            if (selectedButton != null) {

                SearchImages searchImages = new SearchImages(this);
                if (selectedSearchButton != null) {
                    // Maps the highlighted filter to its period word: with month highlighted and
                    // the key abc the task gets {abc, month}. If no filter matches, no task is
                    // run.
                    if (selectedSearchButton.getId() == (R.id.tab_search_bar_all)) {
                        searchImages.execute(new String[] {searchKey, "all"});
                        // onStarted also opens a progress dialog when the stored search flag is
                        // on.
                        onStarted();
                        // The list is emptied right after the task starts, so old rows are not
                        // shown while results are pending.
                        mListView.setAdapter(null);
                    } else
                        if (selectedSearchButton.getId() == (R.id.tab_search_bar_week)) {
                            searchImages.execute(new String[] {searchKey, "week"});
                            onStarted();
                            mListView.setAdapter(null);
                        } else
                            if (selectedSearchButton.getId() == (R.id.tab_search_bar_button_month)) {
                                searchImages.execute(new String[] {searchKey, "month"});
                                onStarted();
                                mListView.setAdapter(null);
                            } else
                                if (selectedSearchButton.getId() == (R.id.tab_search_bar_year)) {
                                    searchImages.execute(new String[] {searchKey, "year"});
                                    onStarted();
                                    mListView.setAdapter(null);
                                }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void onSearch() {
        // Hides the keyboard and hands the typed text, which may be empty, to the activity's
        // startSearch along with true.
        Utils.hideKeyboard(mSearchEditText);
        mActivity.startSearch(mSearchEditText.getText().toString(), true);
    }

    /**
     * One click handler for all buttons, chosen by view id. Outside search mode a tab click
     * updates the tab flags, shows the cache or loads, then hides the filter bar and clears the
     * search box; in search mode it reruns the current text as a search for that tab. Filter
     * buttons rerun a search only when the box has text.
     */
    @Override
    public void onClick(View v) {
        // Fetched again on each click; the menu case uses it without a null check, while the add
        // case checks first.
        mActivity = (PowerShareActivity) getActivity();
        switch (v.getId()) {
            case R.id.btn_menu_images:
                mActivity.showHideContentView(false);
                break;
            case R.id.btn_add_images:
                if (mActivity != null) {
                    // Replaces the content container with the add-image screen and puts it on the
                    // back stack under addImage, so back returns to this list.
                    final Fragment addImageFragment = new AddImageFragment(mActivity);
                    final FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                    transaction.replace(R.id.id_background_powershare_image, addImageFragment);
                    transaction.addToBackStack("addImage");
                    transaction.commit();
                }
                break;
            case R.id.tab_bar_button_1:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                    // The stored tab flags are updated before loading, so a view rebuilt later
                    // reopens this tab.
                    setMyImagesTabConditions();
                    // The cache is shown directly only when this tab's last-row flag is off;
                    // otherwise the tab is highlighted and loadData decides whether to fetch.
                    if (myImages != null && !Utils.getBoolForName("IS_LAST_ROW", false)) {
                        selectTab((Button) v);
                    } else {
                        selectButton((Button) v);
                        loadData();
                    }
                    if (tabLayout.getVisibility() == View.VISIBLE) {
                        tabLayout.setVisibility(View.GONE);
                    }
                    // Clearing the box also clears the stored server search text, so no old search
                    // text stays stored.
                    if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                        mSearchEditText.setText("");
                        Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
                    }
                } else
                    if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                        // selectButton must come first, because the search reply is routed by
                        // selectedButton.
                        selectButton((Button) v);
                        startSearch(mSearchEditText.getText().toString());
                    }
                break;
            case R.id.tab_bar_button_2:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                    setSharedImagesTabConditions();
                    // Mirror of the my-images case, checking the shared last-row flag before
                    // showing the cache.
                    if (sharedImages != null && !Utils.getBoolForName("IS_SHARED_LAST_ROW", false)) {
                        selectTab((Button) v);
                    } else {
                        selectButton((Button) v);
                        loadData();
                    }
                    if (tabLayout.getVisibility() == View.VISIBLE) {
                        tabLayout.setVisibility(View.GONE);
                    }
                    if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                        mSearchEditText.setText("");
                        Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
                    }
                } else
                    if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                        selectButton((Button) v);
                        startSearch(mSearchEditText.getText().toString());
                    }
                break;
            case R.id.tab_bar_button_1_physician:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                    setMyPhysicianTabConditions();
                    // The physician my-images tab checks its own last-row flag before showing the
                    // cache.
                    if (myPhysicianImages != null && !Utils.getBoolForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW", false)) {
                        selectTab((Button) v);
                    } else {
                        selectButton((Button) v);
                        loadPhysicianData();
                    }
                    if (tabLayout.getVisibility() == View.VISIBLE) {
                        tabLayout.setVisibility(View.GONE);
                    }
                    if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                        mSearchEditText.setText("");
                        Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
                    }
                } else
                    if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                        selectButton((Button) v);
                        startSearch(mSearchEditText.getText().toString());
                    }
                break;
            case R.id.tab_bar_button_2_physician:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                    setSharedWithMeTabConditions();
                    // The two physician shared tabs show their cache whenever it exists, with no
                    // last-row check.
                    if (sharedWithMeImages != null) {
                        selectTab((Button) v);
                    } else {
                        selectButton((Button) v);
                        loadPhysicianData();
                    }
                    if (tabLayout.getVisibility() == View.VISIBLE) {
                        tabLayout.setVisibility(View.GONE);
                    }
                    if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                        mSearchEditText.setText("");
                        Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
                    }
                } else
                    if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                        selectButton((Button) v);
                        startSearch(mSearchEditText.getText().toString());
                    }
                break;
            case R.id.tab_bar_button_3_physician:
                if (!Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                    setSharedWithGroupTabConditions();
                    if (sharedWithGroupImages != null) {
                        selectTab((Button) v);
                    } else {
                        selectButton((Button) v);
                        loadPhysicianData();
                    }
                    if (tabLayout.getVisibility() == View.VISIBLE) {
                        tabLayout.setVisibility(View.GONE);
                    }
                    if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                        mSearchEditText.setText("");
                        Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
                    }
                } else
                    if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
                        selectButton((Button) v);
                        startSearch(mSearchEditText.getText().toString());
                    }
                break;
            // Each filter button changes the highlighted period and reruns the search only when
            // the box holds text; with an empty box it just sets the period for the next search.
            case R.id.tab_search_bar_week:
                selectSearchButton((Button) v);
                if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                    startSearch(mSearchEditText.getText().toString());
                }
                break;
            case R.id.tab_search_bar_button_month:
                selectSearchButton((Button) v);
                if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                    startSearch(mSearchEditText.getText().toString());
                }
                break;
            case R.id.tab_search_bar_year:
                selectSearchButton((Button) v);
                if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                    startSearch(mSearchEditText.getText().toString());
                }
                break;
            case R.id.tab_search_bar_all:
                selectSearchButton((Button) v);
                if (!mSearchEditText.getText().toString().equalsIgnoreCase("")) {
                    startSearch(mSearchEditText.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the highlighted ordinary tab. Only while logged in and not in search mode, it clears
     * the stored search text, starts the spinner, and either starts a first-page fetch when the
     * static list is null or empty, or shows the cache through selectTab. A fetch result arrives
     * later in onCompleted.
     */
    private void loadData() {
        if (PowerShareApplication.getInstance().isLoggedIn() && !Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
            Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
            mSwipeRefreshLayout.setRefreshing(true);

            if (myImages != null || sharedImages != null) {
                // Asks the activity to clear its cached values whenever either list exists; the
                // null-or-empty check below runs after this call.
                mActivity.clearImagesFragmentValues();
            }
            if (selectedButton != null) {
                if (selectedButton == myImagesButton) {
                    if (myImages == null || myImages.size() == 0) {
                        MyImages myImagesTask = new MyImages(this);
                        // Starts the fetch with the arguments 0 and 19; onCompleted stores the
                        // reply as the first page while the static list is null.
                        myImagesTask.execute(new Integer[] {0, 19});
                        onStarted();
                    } else {
                        if (myImages != null) {
                            selectTab(myImagesButton);
                        }
                    }
                } else
                    if (selectedButton == sharedImagesButton) {
                        if (sharedImages == null || sharedImages.size() == 0) {
                            SharedImages sharedImagesTask = new SharedImages(this);
                            sharedImagesTask.execute(new Integer[] {0, 19});
                            onStarted();
                            // The shared branch also detaches the adapter, so the previous tab's
                            // rows vanish during the fetch; the my-images branch leaves the list
                            // attached.
                            if (mListView.getAdapter() != null) {
                                mListView.setAdapter(null);
                            }
                        } else {
                            if (sharedImages != null) {
                                selectTab(sharedImagesButton);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Physician version of loadData with three tabs: same login and search-mode guard, same
     * cache-or-fetch choice, with the two shared tabs also detaching the adapter while their fetch
     * runs.
     */
    private void loadPhysicianData() {
        if (PowerShareApplication.getInstance().isLoggedIn() && !Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {

            Utils.saveStringValueForName("SERVER_SEARCH_TEXT", "");
            mSwipeRefreshLayout.setRefreshing(true);

            // The activity is asked to clear its physician values whenever any of the three lists
            // exists.
            if (myPhysicianImages != null || sharedWithMeImages != null || sharedWithGroupImages != null) {
                mActivity.clearImagesFragmentPhysicianValues();
            }
            if (selectedButton != null) {
                if (selectedButton == myImagesPhysicianButton) {
                    if (myPhysicianImages == null || myPhysicianImages.size() == 0) {
                        MyPhysicianImages myPhysicianImagesTask = new MyPhysicianImages(this);
                        myPhysicianImagesTask.execute(new Integer[] {0, 19});
                        onStarted();
                    } else {
                        if (myPhysicianImages != null) {
                            selectTab(myImagesPhysicianButton);
                        }
                    }
                } else
                    if (selectedButton == sharedWithMePhysicianButton) {
                        if (sharedWithMeImages == null || sharedWithMeImages.size() == 0) {
                            SharedWithMeImages sharedWithMeImagesTask = new SharedWithMeImages(this);
                            sharedWithMeImagesTask.execute(new Integer[] {0, 19});
                            onStarted();
                            if (mListView.getAdapter() != null) {
                                mListView.setAdapter(null);
                            }
                        } else {
                            if (sharedWithMeImages != null) {
                                selectTab(sharedWithMePhysicianButton);
                            }
                        }
                    } else
                        if (selectedButton == sharedWithGroupPhysicianButton) {
                            if (sharedWithGroupImages == null || sharedWithGroupImages.size() == 0) {
                                SharedWithGroupImages sharedWithGroupImagesTask = new SharedWithGroupImages(this);
                                sharedWithGroupImagesTask.execute(new Integer[] {0, 19});
                                onStarted();
                                if (mListView.getAdapter() != null) {
                                    mListView.setAdapter(null);
                                }
                            } else {
                                if (sharedWithGroupImages != null) {
                                    selectTab(sharedWithGroupPhysicianButton);
                                }
                            }
                        }
            }
        }
    }

    /**
     * Called right after each task starts: shows the request text and the spinner, and in search
     * mode also a progress dialog whose handle onCompleted dismisses.
     */
    @Override
    public void onStarted() {
        mRequestImageTextView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(true);
        if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
            processDialog = ProgressDialog.show(getActivity(), null, "Searching Images List");
        }
    }

    /**
     * Handles both keyboard paths: a soft keyboard's search action comes with a null event, while
     * a hardware Enter comes as a key event and is acted on only on key down, so one press runs
     * one search. Returning true consumes the event.
     */
    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent ev) {
        // try to handle all possible events that might result in a search action
        if (ev == null) {
            if (EditorInfo.IME_ACTION_SEARCH == action) {
                onSearch();
                return true;
            }
        } else
            if (KeyEvent.KEYCODE_ENTER == ev.getKeyCode() && ev.getAction() == KeyEvent.ACTION_DOWN) {
                onSearch();
                return true;
            }
        return false;
    }

    /**
     * One callback for every task started here. It hides the progress text, spinner and dialog,
     * then treats a null result as an unexpected error and a returncode other than 1 as a server
     * error shown with its message. Otherwise it switches on the response action code to decide
     * which list the reply belongs to and how to merge it.
     */
    @Override
    public void onCompleted(Object result) {
        mRequestImageTextView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if (processDialog != null) {
            processDialog.dismiss();
            // Nulled after dismissal, so a later reply does not dismiss the same dialog twice.
            processDialog = null;
        }
        if (result == null) {
            Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
        } else {
            BasicResponse response = (BasicResponse) result;
            if (response.returncode == 1) {
                ImagesResponse imagesResponse;
                // The action code alone picks the cast: 202 is read as a search reply, every other
                // handled code as an image page.
                switch (response.action) {
                    // Action 200 fills the shared list. With no list cached this is a first page:
                    // a full page of 20 clears the last-row flag, a short non-empty page sets it,
                    // and either one installs a new scroll listener, stores the list and shows it.
                    // An empty page shows a no-records toast and empties the list view.
                    case Constants.ACTION_SHARED_IMAGES:
                        imagesResponse = (ImagesResponse) response;
                        if (sharedImages == null) {
                            if (imagesResponse.studies.size() == pageSize) {
                                isSharedLastRow = false;
                                Utils.saveBoolValueForName("IS_SHARED_LAST_ROW", isSharedLastRow);
                                initializeScrollListener();
                                // The reply's list itself becomes the static cache, so later pages
                                // are spliced into that same object.
                                sharedImages = (ArrayList<Study>) imagesResponse.studies;
                                selectTab(sharedImagesButton);
                            } else
                                if (imagesResponse.studies.size() < pageSize && imagesResponse.studies.size() > 0) {
                                    if (!isSharedLastRow) {
                                        isSharedLastRow = true;
                                        Utils.saveBoolValueForName("IS_SHARED_LAST_ROW", isSharedLastRow);
                                    }
                                    initializeScrollListener();
                                    sharedImages = (ArrayList<Study>) imagesResponse.studies;
                                    selectTab(sharedImagesButton);
                                } else
                                    if (imagesResponse.studies.size() == 0) {
                                        Toast.makeText(getActivity(), "There are no records", Toast.LENGTH_LONG).show();
                                        mListView.setAdapter(null);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                        } else
                            if (sharedImages != null) {
                                // With a list cached, a reply counts as a scroll page only while
                                // the stored REQUEST_IMAGE_SCROLL_LISTENER flag is set; the flag
                                // and the listener's isPagingRequest are cleared before merging so
                                // the next scroll can ask again. Any other reply just shows the
                                // cache again.
                                if (Utils.getBoolForName("REQUEST_IMAGE_SCROLL_LISTENER", false)) {
                                    imagesScrollListener.isPagingRequest = false;
                                    Utils.saveBoolValueForName("REQUEST_IMAGE_SCROLL_LISTENER", false);
                                    // A full page with paging index above 1 goes in at pageSize *
                                    // index - pageSize: index 2 gives offset 20, right after a
                                    // first page of 20. A full page with index 0 or 1 matches
                                    // neither branch and is not added.
                                    if (sharedPagingIndex > 1 && imagesResponse.studies.size() == pageSize) {
                                        // addAll throws IndexOutOfBoundsException when the offset
                                        // is past the end, e.g. index 4 with only 40 studies
                                        // cached gives offset 60.
                                        if (sharedImages.addAll((pageSize * sharedPagingIndex) - pageSize,
                                                (ArrayList<Study>) imagesResponse.studies)) {
                                            selectTab(sharedImagesButton);
                                        }
                                    } else
                                        if (imagesResponse.studies.size() < pageSize) {
                                            if (!isSharedLastRow) {
                                                isSharedLastRow = true;
                                                Utils.saveBoolValueForName("IS_SHARED_LAST_ROW", isSharedLastRow);
                                            }
                                            if (sharedImages.addAll((pageSize * sharedPagingIndex) - pageSize,
                                                    (ArrayList<Study>) imagesResponse.studies)) {
                                                if (sharedImagesAdapter != null) {
                                                    sharedImagesAdapter.notifyDataSetChanged();
                                                    sharedImagesAdapter.setServerListSize(sharedImages.size());
                                                }
                                            }
                                        }
                                } else {
                                    selectTab(sharedImagesButton);
                                }
                            }
                        break;
                    // Action 201 fills the my-images list by the same rules as 200, using
                    // IS_LAST_ROW and myPagingIndex.
                    case Constants.ACTION_MY_IMAGES:
                        imagesResponse = (ImagesResponse) response;
                        if (myImages == null) {
                            if (imagesResponse.studies.size() == pageSize) {
                                isMyLastRow = false;
                                Utils.saveBoolValueForName("IS_LAST_ROW", isMyLastRow);
                                initializeScrollListener();
                                myImages = (ArrayList<Study>) imagesResponse.studies;
                                selectTab(myImagesButton);
                            } else
                                if (imagesResponse.studies.size() < pageSize && imagesResponse.studies.size() > 0) {
                                    if (!isMyLastRow) {
                                        isMyLastRow = true;
                                        Utils.saveBoolValueForName("IS_LAST_ROW", isMyLastRow);
                                    }
                                    initializeScrollListener();
                                    myImages = (ArrayList<Study>) imagesResponse.studies;
                                    selectTab(myImagesButton);
                                } else
                                    if (imagesResponse.studies.size() == 0) {
                                        Toast.makeText(getActivity(), "There are no records", Toast.LENGTH_LONG).show();
                                        mListView.setAdapter(null);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                        } else
                            if (myImages != null) {
                                if (Utils.getBoolForName("REQUEST_IMAGE_SCROLL_LISTENER", false)) {
                                    imagesScrollListener.isPagingRequest = false;
                                    Utils.saveBoolValueForName("REQUEST_IMAGE_SCROLL_LISTENER", false);
                                    if (myPagingIndex > 1 && imagesResponse.studies.size() == pageSize) {
                                        if (myImages.addAll((pageSize * myPagingIndex) - pageSize,
                                                (ArrayList<Study>) imagesResponse.studies)) {
                                            // Unlike the shared case, a full later page also
                                            // clears the last-row flag, so the list counts as open
                                            // again.
                                            if (isMyLastRow) {
                                                isMyLastRow = false;
                                                Utils.saveBoolValueForName("IS_LAST_ROW", isMyLastRow);
                                            }
                                            selectTab(myImagesButton);
                                        }
                                    } else
                                        if (imagesResponse.studies.size() < pageSize) {
                                            if (!isMyLastRow) {
                                                isMyLastRow = true;
                                                Utils.saveBoolValueForName("IS_LAST_ROW", isMyLastRow);
                                            }
                                            if (myImages.addAll((pageSize * myPagingIndex) - pageSize,
                                                    (ArrayList<Study>) imagesResponse.studies)) {
                                                if (myImagesAdapter != null) {
                                                    myImagesAdapter.notifyDataSetChanged();
                                                    myImagesAdapter.setServerListSize(myImages.size());
                                                }
                                            }
                                        }
                                } else {
                                    selectTab(myImagesButton);
                                }
                            }
                        break;
                    // Action 202 is a search reply: a non-empty list is stored in the search field
                    // for the highlighted tab and shown through a new adapter sized to the result
                    // count; a null or empty list shows a no-records toast and empties the list
                    // view. Nothing is shown while no tab is highlighted.
                    case Constants.ACTION_SEARCH_IMAGES:
                        SearchImageResponse searchResponse = (SearchImageResponse) response;
                        if (selectedButton != null) {
                            if (searchResponse.list != null && searchResponse.list.size() > 0) {
                                if (selectedButton == myImagesButton) {
                                    searchMyImages = (ArrayList<Study>) searchResponse.list;
                                    // A new adapter for each search, held only by the list view,
                                    // so each search replaces the previous results and leaves the
                                    // cached tab lists and their static adapters untouched.
                                    ImagesAdapter<Study> searchMyImagesAdapter = new ImagesAdapter<Study>(this, searchMyImages);
                                    searchMyImagesAdapter.setServerListSize(searchMyImages.size());
                                    mListView.setAdapter(searchMyImagesAdapter);
                                } else
                                    if (selectedButton == sharedImagesButton) {
                                        searchSharedImages = (ArrayList<Study>) searchResponse.list;
                                        ImagesAdapter<Study> searchSharedImagesAdapter = new ImagesAdapter<Study>(this,
                                                searchSharedImages);
                                        searchSharedImagesAdapter.setServerListSize(searchSharedImages.size());
                                        mListView.setAdapter(searchSharedImagesAdapter);
                                    } else
                                        if (selectedButton == myImagesPhysicianButton) {
                                            searchMyPhysicianImages = (ArrayList<Study>) searchResponse.list;
                                            ImagesAdapter<Study> searchMyPhysicianImagesAdapter = new ImagesAdapter<Study>(this,
                                                    searchMyPhysicianImages);
                                            searchMyPhysicianImagesAdapter.setServerListSize(searchMyPhysicianImages.size());
                                            mListView.setAdapter(searchMyPhysicianImagesAdapter);
                                        } else
                                            if (selectedButton == sharedWithMePhysicianButton) {
                                                searchSharedWithMePhysicianImages = (ArrayList<Study>) searchResponse.list;
                                                ImagesAdapter<Study> searchSharedWithMePhysicianImagesAdapter = new ImagesAdapter<Study>(
                                                        this, searchSharedWithMePhysicianImages);
                                                searchSharedWithMePhysicianImagesAdapter.setServerListSize(searchSharedWithMePhysicianImages
                                                        .size());
                                                mListView.setAdapter(searchSharedWithMePhysicianImagesAdapter);
                                            } else
                                                if (selectedButton == sharedWithGroupPhysicianButton) {
                                                    searchSharedWithGroupPhysicianImages = (ArrayList<Study>) searchResponse.list;
                                                    ImagesAdapter<Study> searchSharedWithGroupPhysicianImagesAdapter = new ImagesAdapter<Study>(
                                                            this, searchSharedWithGroupPhysicianImages);
                                                    searchSharedWithGroupPhysicianImagesAdapter
                                                            .setServerListSize(searchSharedWithGroupPhysicianImages.size());
                                                    mListView.setAdapter(searchSharedWithGroupPhysicianImagesAdapter);
                                                }
                            } else {
                                Toast.makeText(getActivity(), "There are no records", Toast.LENGTH_LONG).show();
                                mListView.setAdapter(null);
                            }
                        }
                        break;
                    // Action 400 fills the physician my-images list by the same rules as 201,
                    // using IS_MYIMAGES_PHYSICIAN_LAST_ROW and myPhysicianPagingIndex.
                    case Constants.ACTION_MY_PHYSICIAN_IMAGES:
                        imagesResponse = (ImagesResponse) response;
                        if (myPhysicianImages == null) {
                            if (imagesResponse.studies.size() == pageSize) {
                                isMyImagesPhysicianLastRow = false;
                                Utils.saveBoolValueForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW", isMyImagesPhysicianLastRow);
                                initializeScrollListener();
                                myPhysicianImages = (ArrayList<Study>) imagesResponse.studies;
                                selectTab(myImagesPhysicianButton);
                            } else
                                if (imagesResponse.studies.size() < pageSize && imagesResponse.studies.size() > 0) {
                                    if (!isMyImagesPhysicianLastRow) {
                                        isMyImagesPhysicianLastRow = true;
                                        Utils.saveBoolValueForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW", isMyImagesPhysicianLastRow);
                                    }
                                    initializeScrollListener();
                                    myPhysicianImages = (ArrayList<Study>) imagesResponse.studies;
                                    selectTab(myImagesPhysicianButton);
                                } else
                                    if (imagesResponse.studies.size() == 0) {
                                        Toast.makeText(getActivity(), "There are no records", Toast.LENGTH_LONG).show();
                                        mListView.setAdapter(null);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                        } else
                            if (myPhysicianImages != null) {
                                if (Utils.getBoolForName("REQUEST_IMAGE_SCROLL_LISTENER", false)) {
                                    imagesScrollListener.isPagingRequest = false;
                                    Utils.saveBoolValueForName("REQUEST_IMAGE_SCROLL_LISTENER", false);
                                    if (myPhysicianPagingIndex > 1 && imagesResponse.studies.size() == pageSize) {
                                        if (myPhysicianImages.addAll((pageSize * myPhysicianPagingIndex) - pageSize,
                                                (ArrayList<Study>) imagesResponse.studies)) {
                                            if (isMyImagesPhysicianLastRow) {
                                                isMyImagesPhysicianLastRow = false;
                                                Utils.saveBoolValueForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW", isMyImagesPhysicianLastRow);
                                            }
                                            selectTab(myImagesPhysicianButton);
                                        }
                                    } else
                                        if (imagesResponse.studies.size() < pageSize) {
                                            if (!isMyImagesPhysicianLastRow) {
                                                isMyImagesPhysicianLastRow = true;
                                                Utils.saveBoolValueForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW",
                                                        isMyImagesPhysicianLastRow);
                                            }
                                            if (myPhysicianImages.addAll((pageSize * myPhysicianPagingIndex) - pageSize,
                                                    (ArrayList<Study>) imagesResponse.studies)) {
                                                if (myPhysicianImagesAdapter != null) {
                                                    myPhysicianImagesAdapter.notifyDataSetChanged();
                                                    myPhysicianImagesAdapter.setServerListSize(myPhysicianImages.size());
                                                }
                                            }
                                        }
                                } else {
                                    selectTab(myImagesPhysicianButton);
                                }
                            }
                        break;
                    // Action 401 stores any non-empty reply whole as the shared-with-me list, with
                    // no paging or last-row flags; a reply that comes while a list is cached only
                    // shows the cache again.
                    case Constants.ACTION_SHARED_WITH_ME_IMAGES:
                        imagesResponse = (ImagesResponse) response;
                        if (sharedWithMeImages == null) {
                            if (imagesResponse.studies.size() > 0) {
                                sharedWithMeImages = (ArrayList<Study>) imagesResponse.studies;
                                selectTab(sharedWithMePhysicianButton);
                            } else
                                if (imagesResponse.studies.size() == 0) {
                                    Toast.makeText(getActivity(), "There are no records", Toast.LENGTH_LONG).show();
                                    mListView.setAdapter(null);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                        } else
                            if (sharedWithMeImages != null) {
                                selectTab(sharedWithMePhysicianButton);
                            }
                        break;
                    // Action 402 does the same for the shared-with-group list.
                    case Constants.ACTION_SHARED_WITH_GROUP_IMAGES:
                        imagesResponse = (ImagesResponse) response;
                        if (sharedWithGroupImages == null) {
                            if (imagesResponse.studies.size() > 0) {
                                sharedWithGroupImages = (ArrayList<Study>) imagesResponse.studies;
                                selectTab(sharedWithGroupPhysicianButton);
                            } else
                                if (imagesResponse.studies.size() == 0) {
                                    Toast.makeText(getActivity(), "There are no records", Toast.LENGTH_LONG).show();
                                    mListView.setAdapter(null);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                        } else
                            if (sharedWithGroupImages != null) {
                                selectTab(sharedWithGroupPhysicianButton);
                            }
                        break;
                    // Any other action code is ignored once the progress UI has been cleared.
                    default:
                        break;
                }

            } else {
                Utils.showErrorDialog(mActivity, response.message);
            }
        }
    }

    /**
     * Makes my images the current ordinary tab in both field and stored flag, writing each flag
     * only when its value changes; onCreateView reads the pair to reselect this tab.
     */
    public void setMyImagesTabConditions() {
        if (!isMyImagesTab) {
            isMyImagesTab = true;
            Utils.saveBoolValueForName("MY_IMAGES_TAB", isMyImagesTab);
        }
        if (isSharedImagesTab) {
            isSharedImagesTab = false;
            Utils.saveBoolValueForName("SHARED_IMAGES_TAB", isSharedImagesTab);
        }
    }

    /**
     * Makes shared images the current ordinary tab; with this pair stored, onCreateView reselects
     * the shared tab.
     */
    public void setSharedImagesTabConditions() {
        if (!isSharedImagesTab) {
            isSharedImagesTab = true;
            Utils.saveBoolValueForName("SHARED_IMAGES_TAB", isSharedImagesTab);
        }
        if (isMyImagesTab) {
            isMyImagesTab = false;
            Utils.saveBoolValueForName("MY_IMAGES_TAB", isMyImagesTab);
        }
    }

    /**
     * Switches to physician my images only when another physician tab was current; with all three
     * flags false nothing is written, which onCreateView still reads as my images because both
     * shared flags are false.
     */
    public void setMyPhysicianTabConditions() {
        if (!isMyPhysicianTab && (isSharedWithMeTab || isSharedWithGroupTab)) {
            isMyPhysicianTab = true;
            isSharedWithMeTab = false;
            isSharedWithGroupTab = false;
            Utils.saveBoolValueForName("MY_PHYSICIAN_TAB", isMyPhysicianTab);
            Utils.saveBoolValueForName("SHARED_WITH_ME_TAB", isSharedWithMeTab);
            Utils.saveBoolValueForName("SHARED_WITH_GROUP_TAB", isSharedWithGroupTab);
        }
    }

    /**
     * Marks shared-with-me as the only current physician tab and stores all three flags every
     * time, with no change check.
     */
    public void setSharedWithMeTabConditions() {
        isSharedWithMeTab = true;
        isMyPhysicianTab = false;
        isSharedWithGroupTab = false;
        Utils.saveBoolValueForName("MY_PHYSICIAN_TAB", isMyPhysicianTab);
        Utils.saveBoolValueForName("SHARED_WITH_ME_TAB", isSharedWithMeTab);
        Utils.saveBoolValueForName("SHARED_WITH_GROUP_TAB", isSharedWithGroupTab);
    }

    /**
     * Marks shared-with-group as the only current physician tab; with the shared-with-me flag
     * false, onCreateView then picks the group tab.
     */
    public void setSharedWithGroupTabConditions() {
        isMyPhysicianTab = false;
        isSharedWithMeTab = false;
        isSharedWithGroupTab = true;
        Utils.saveBoolValueForName("MY_PHYSICIAN_TAB", isMyPhysicianTab);
        Utils.saveBoolValueForName("SHARED_WITH_ME_TAB", isSharedWithMeTab);
        Utils.saveBoolValueForName("SHARED_WITH_GROUP_TAB", isSharedWithGroupTab);
    }
}
