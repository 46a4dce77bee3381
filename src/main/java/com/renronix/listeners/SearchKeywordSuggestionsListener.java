package com.renronix.listeners;

/**
 * Callback interface for when
 * the user selects a keyword
 */
public interface SearchKeywordSuggestionsListener {

    /**
     * Same signature as SearchRecentListener, but for a suggested keyword.
     */
    void didSelectKeyword(String keyword);
}
