package com.renronix.listeners;

/**
 * Single callback; the view reports the click and the listener decides what follows.
 */
public interface HalalTipsViewListener {

    //Inform The Listener That User Has Clicked View More
    void clickedViewMore();
}
