package com.renronix.listeners;

import java.util.ArrayList;

public interface HorizontalSpinnerViewListener
{
    /**
     * Items arrive as Object, so the receiver must cast them; hasNextPage tells whether another
     * page follows.
     */
    void processIsDone(ArrayList<Object> objectList, boolean hasNextPage);
}
