package com.renronix.listeners;

/**
 * Callback interface for when the user pushes load more.
 */
public interface LoadMoreListener {

    /**
     * Takes no arguments, so the implementer must track what to load next.
     */
    void didPushLoadMore();
}
