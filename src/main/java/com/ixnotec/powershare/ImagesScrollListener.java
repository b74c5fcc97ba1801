/*
 * Turns scroll progress in the images list into paged fetch requests. The four-argument
 * constructor records the page size and first page, and onLoadMore converts each new page number
 * into an inclusive start and end item index. It checks which tab button is selected on the owning
 * fragment and that tab's last-row flag, then either starts the matching background task with
 * those indices or shows a toast that the end has been reached. Before each fetch a shared request
 * flag is set and the fragment's refresh spinner is turned on.
 */
package com.ixnotec.powershare;

import android.widget.Toast;

import com.ixnotec.powershare.api.MyImages;
import com.ixnotec.powershare.api.MyPhysicianImages;
import com.ixnotec.powershare.api.SharedImages;

/**
 *  requests the next page of studies for the Images list view
 *  while scrolling, this class extends EndlessScrollListener
 *
 */
public class ImagesScrollListener extends EndlessScrollListener {

    /**
     * log tag for debugging
     */
    private String TAG = "ImagesScrollListener";

    /**
     * The minimum amount of items to have below your current scroll position
     * before loading more.
     */
    private int visibleThreshold = 5;
    /**
     * The current offset index of data you have loaded
     */
    private int currentPage = 0;
    /**
     * The total number of items in the dataset after the last load
     */
    private int previousTotalItemCount = 0;
    /**
     * True if we are still waiting for the last set of data to load.
     */
    private boolean loading = true;

    /**
     * True if we are reached the last list.
     */
    private boolean isLastRow = false;

    /**
     * Sets the starting page index
     */
    private int startingPageIndex = 0;

    /**
     * holds the start index location of the data to be fetched for the next page
     */
    public int startIndex = 0;

    /**
     * holds the end index location of the data to be fetched for the next page
     */
    public int endIndex = 0;

    /**
     * holds the paging size of the list
     */
    private int pageSize = 0;

    /**
     * holds the status of the paging request
     */
    boolean isPagingRequest;

    /**
     * holds the reference to the ImagesFragment
     */
    ImagesFragment imagesFragment;

    /**
     * default constructor
     */
    public ImagesScrollListener() {

    }

    /**
     * calls the super class with the parameters
     *
     * @param visibleThreshold
     *            - number of visible items
     * @param startPage
     *            - starting index for the page
     */
    public ImagesScrollListener(int visibleThreshold, int startPage) {
        // Passes values to the superclass alone; only the four-argument constructor sets this
        // class's own page size, indices and fragment.
        super(visibleThreshold, startPage);
    }

    /**
     * calls the super class with the parameters, also sets the variables based
     * to the parameters
     *
     * @param visibleThreshold
     *            - number of visible items
     * @param previousTotalItemCount
     *            - total number of items
     * @param startPage
     *            - starting index for the page
     * @param fragment
     *            - the fragment that shows the list
     */
    public ImagesScrollListener(int visibleThreshold, int previousTotalItemCount, int startPage, ImagesFragment fragment) {

        // The second argument is kept below as the page size, and page numbers are shifted up by
        // one so the first page is numbered 1.
        super(visibleThreshold, previousTotalItemCount, startPage);

        this.imagesFragment = fragment;

        // Worked example: startPage 0 and a page size of 20 give startingPageIndex 1, startIndex
        // 1*20-20 = 0 and endIndex 1*20-1 = 19, the inclusive range of the first page. With a page
        // size of 0 both indices stay 0.
        this.startingPageIndex = startPage + 1;
        currentPage = startPage + 1;
        this.pageSize = previousTotalItemCount;
        isPagingRequest = false;
        if (pageSize > 0) {
            startIndex = (startingPageIndex * pageSize) - pageSize;
            this.endIndex = (startingPageIndex * pageSize) - 1;

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixnotec.powershare.EndlessScrollListener#onLoadMore(int, int)
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {


        // Only a page beyond the last one handled triggers work, so repeated callbacks for the
        // same page are ignored. With pageSize 20 and page 2, startIndex is 20 and endIndex 39.
        // currentPage moves to 2 before any fetch, so a page skipped at the last row is not tried
        // again.
        if (page > currentPage) {
            startIndex = (pageSize * page) - pageSize;
            endIndex = (pageSize * page) - 1;
            currentPage = page;

            // Each tab keeps its own last-row flag and paging index on the fragment; with no
            // selected button no fetch is made, though currentPage has already advanced.
            if (imagesFragment.selectedButton != null) {
                if (imagesFragment.selectedButton.getId() == R.id.tab_bar_button_1) {
                    if (!Utils.getBoolForName("IS_LAST_ROW", false)) {
                        imagesFragment.myPagingIndex = page;
                        customLoadMoreDataFromApi(page, startIndex, endIndex);
                    } else {
                        // The end-of-list toast appears only when that tab's static list holds
                        // more than this class's visibleThreshold field, which is 5, so short
                        // lists end without a message.
                        if ( ImagesFragment.myImages.size() > visibleThreshold)
                        {
                            Toast.makeText(imagesFragment.getActivity(), "You are scrolling to the Last Study.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (imagesFragment.selectedButton.getId() == R.id.tab_bar_button_2) {
                    if (!Utils.getBoolForName("IS_SHARED_LAST_ROW", false)) {
                        imagesFragment.sharedPagingIndex = page;
                        customLoadMoreDataFromApi(page, startIndex, endIndex);
                    } else {
                        if ( ImagesFragment.sharedImages.size() > visibleThreshold)
                        {
                            Toast.makeText(imagesFragment.getActivity(), "You are scrolling to the Last Study.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else if (imagesFragment.selectedButton.getId() == R.id.tab_bar_button_1_physician) {
                    if (!Utils.getBoolForName("IS_MYIMAGES_PHYSICIAN_LAST_ROW", false)) {
                        imagesFragment.myPhysicianPagingIndex = page;
                        customLoadMoreDataFromApi(page, startIndex, endIndex);
                    } else {
                        if ( ImagesFragment.myPhysicianImages.size() > visibleThreshold) {
                            Toast.makeText(imagesFragment.getActivity(), "You are scrolling to the Last Study.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * makes an API call to fetch the data based on the start index and the end
     * index and appends to the list
     *
     * @param offset
     *            - offset for the page
     * @param startindex
     *            - index of the first item to fetch
     * @param lastindex
     *            - index of the last item to fetch
     */

    public void customLoadMoreDataFromApi(int offset, int startindex, int lastindex) {

        // Fetches only while logged in. The saved search text is cleared before paging, and the
        // swipe-refresh spinner is switched on for the request.
        if (PowerShareApplication.getInstance().isLoggedIn())
        {
            Utils.saveStringValueForName("SERVER_SEARCH_TEXT","");
            imagesFragment.mSwipeRefreshLayout.setRefreshing(true);
            if (imagesFragment.selectedButton != null) {
                if (imagesFragment.selectedButton.getId() == R.id.tab_bar_button_1) {
                    // After these lines the request flag is always true, whether or not it was set
                    // before; the same key is used by all three tabs.
                    isPagingRequest = Utils.getBoolForName("REQUEST_IMAGE_SCROLL_LISTENER", false);
                    if (!isPagingRequest) {
                        isPagingRequest = true;
                        Utils.saveBoolValueForName("REQUEST_IMAGE_SCROLL_LISTENER", true);
                    }
                    // The inclusive start and end indices are passed as the task's two execute
                    // arguments.
                    MyImages myImages = new MyImages(imagesFragment);
                    myImages.execute(startindex, lastindex);

                } else if (imagesFragment.selectedButton.getId() == R.id.tab_bar_button_2) {
                    isPagingRequest = Utils.getBoolForName("REQUEST_IMAGE_SCROLL_LISTENER", false);
                    if (!isPagingRequest) {
                        isPagingRequest = true;
                        Utils.saveBoolValueForName("REQUEST_IMAGE_SCROLL_LISTENER", true);
                    }
                    SharedImages mySharedImages = new SharedImages(imagesFragment);
                    mySharedImages.execute(startindex, lastindex);

                }
                else if (imagesFragment.selectedButton.getId() == R.id.tab_bar_button_1_physician) {
                    isPagingRequest = Utils.getBoolForName("REQUEST_IMAGE_SCROLL_LISTENER", false);
                    if (!isPagingRequest) {
                        isPagingRequest = true;
                        Utils.saveBoolValueForName("REQUEST_IMAGE_SCROLL_LISTENER", true);
                    }
                    MyPhysicianImages myPhysicianImages = new MyPhysicianImages(imagesFragment);
                    myPhysicianImages.execute(startindex, lastindex);
                }
            }
        }
    }
}
