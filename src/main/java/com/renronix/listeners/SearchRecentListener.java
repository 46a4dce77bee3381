package com.renronix.listeners;

/**
 *Listener for clicks on a Recent
 *search.
 */

public interface SearchRecentListener
{
    /**
     * Called when the search recent was clicked
     * @param  keyword String The search recent description
     */
    void didSelectKeyword(String keyword);
}
