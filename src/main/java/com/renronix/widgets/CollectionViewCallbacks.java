package com.renronix.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills the rows of a CollectionView. The new* methods create a view for a group; the
 * bind* methods fill one, which may be a recycled view of the same kind.
 */
public interface CollectionViewCallbacks {

    View newCollectionHeaderView(Context context, int groupId, ViewGroup parent);

    void bindCollectionHeaderView(Context context, View view, int groupId, String headerLabel, Object headerTag);

    View newCollectionItemView(Context context, int groupId, ViewGroup parent);

    /**
     * indexInGroup counts from 0 within the group; dataIndex is the same index, since groups hold
     * no offset of their own.
     */
    void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup, int dataIndex, Object tag);
}
