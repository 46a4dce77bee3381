package com.renronix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * ListView of groups. Each group is an optional header row followed by its item rows, one item
 * per row. What the groups are is given as an Inventory; the rows themselves come from the
 * CollectionViewCallbacks.
 */
public class CollectionView extends ListView {

    private static final int VIEW_TYPE_ITEM = 0;

    private Inventory mInventory = new Inventory();
    private CollectionViewCallbacks mCallbacks;
    private final RowAdapter mAdapter = new RowAdapter();

    public CollectionView(Context context) {
        super(context);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollectionAdapter(CollectionViewCallbacks callbacks) {
        mCallbacks = callbacks;
        setAdapter(mAdapter);
    }

    /**
     * Shows the given groups in place of the previous ones. The rows are rebuilt without animation
     * either way.
     */
    public void updateInventory(Inventory inventory, boolean animate) {
        mInventory = inventory;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The groups, shown in the order they were added.
     */
    public static class Inventory {
        private final ArrayList<InventoryGroup> mGroups = new ArrayList<>();

        public void addGroup(InventoryGroup group) {
            mGroups.add(group);
        }

        int getRowCount() {
            int count = 0;
            for (InventoryGroup group : mGroups) {
                count += group.getRowCount();
            }
            return count;
        }
    }

    /**
     * A group of itemCount rows, identified by groupId in the callbacks. The setters return the
     * group so that calls can be chained.
     */
    public static class InventoryGroup {
        private final int mGroupId;
        private boolean mShowHeader = false;
        private int mItemCount = 0;

        public InventoryGroup(int groupId) {
            mGroupId = groupId;
        }

        public InventoryGroup setShowHeader(boolean showHeader) {
            mShowHeader = showHeader;
            return this;
        }

        public InventoryGroup setItemCount(int itemCount) {
            mItemCount = itemCount;
            return this;
        }

        int getRowCount() {
            return (mShowHeader ? 1 : 0) + mItemCount;
        }
    }

    /**
     * Maps a list position to its group and to the index within the group, where -1 is the header.
     */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mInventory.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Header rows are not recycled: each header is made anew for its group, since a bind may
         * change a header for one group only.
         */
        @Override
        public int getItemViewType(int position) {
            return indexInGroup(position) < 0 ? IGNORE_ITEM_VIEW_TYPE : VIEW_TYPE_ITEM;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return indexInGroup(position) >= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InventoryGroup group = groupAt(position);
            int index = indexInGroup(position);
            Context context = getContext();

            View view = convertView;
            if (index < 0) {
                if (view == null) {
                    view = mCallbacks.newCollectionHeaderView(context, group.mGroupId, parent);
                }
                mCallbacks.bindCollectionHeaderView(context, view, group.mGroupId, "", null);
            } else {
                if (view == null) {
                    view = mCallbacks.newCollectionItemView(context, group.mGroupId, parent);
                }
                mCallbacks.bindCollectionItemView(context, view, group.mGroupId, index, index, null);
            }
            return view;
        }

        private InventoryGroup groupAt(int position) {
            for (InventoryGroup group : mInventory.mGroups) {
                if (position < group.getRowCount()) return group;
                position -= group.getRowCount();
            }
            throw new IndexOutOfBoundsException();
        }

        private int indexInGroup(int position) {
            for (InventoryGroup group : mInventory.mGroups) {
                if (position < group.getRowCount()) {
                    return group.mShowHeader ? position - 1 : position;
                }
                position -= group.getRowCount();
            }
            throw new IndexOutOfBoundsException();
        }
    }
}
