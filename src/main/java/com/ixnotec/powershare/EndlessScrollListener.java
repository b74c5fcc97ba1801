/*
 * Scroll listener for paged lists: once the last item comes within visibleThreshold rows of the
 * screen it calls onLoadMore with the next page number, then waits until the list has grown before
 * asking again. A list that shrinks, for example after a refresh, starts over from the first page.
 */
package com.ixnotec.powershare;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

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
     * Sets the starting page index
     */
    private int startingPageIndex = 0;

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    /**
     * previousTotalItemCount is the item count already loaded, so only growth beyond it counts as
     * a page arriving. Example: (4, 20, 0) with 20 studies plus the footer row (21 items) moves to
     * page 1, and reaching row 17 asks for page 2.
     */
    public EndlessScrollListener(int visibleThreshold, int previousTotalItemCount, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.previousTotalItemCount = previousTotalItemCount;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A smaller list than before means it was reloaded, so paging starts again.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // The list grew, so the page asked for has arrived.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            loading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    /**
     * Asks for the given page; totalItemsCount is the list's item count when it was asked.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
