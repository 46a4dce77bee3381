/*
 * Single callback fired when the load-more text is clicked.
 */
package com.renronix.listeners;

public interface LoadMoreTextViewListener {

    void clickedLoadMore();

}
