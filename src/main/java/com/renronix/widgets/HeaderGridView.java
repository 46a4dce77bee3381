package com.renronix.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above the grid cells and footer views below them, each header and
 * footer a full-width row of its own. Headers and footers can be added or removed before or after
 * setAdapter.
 *
 * The grid is handed a wrapping adapter (so getAdapter returns the wrapper): a header or footer
 * takes a whole row of cells, its view in the first one and empty cells in the rest, and the last
 * row of data is filled up with empty cells so footers start on a row of their own.
 */
public class HeaderGridView extends GridView {

    /**
     * The view type ListView gives its own headers and footers: the list neither recycles such
     * views nor removes them as scrap, so the same header can be handed out again.
     */
    private static final int VIEW_TYPE_HEADER_OR_FOOTER = -2;

    private final ArrayList<View> mHeaderViews = new ArrayList<>();
    private final ArrayList<View> mFooterViews = new ArrayList<>();
    private HeaderFooterAdapter mWrapper;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view must not have a parent. Headers show in the order they were added.
     */
    public void addHeaderView(View view) {
        mHeaderViews.add(new FullWidthLayout(view));
        notifyWrapper();
    }

    public void removeAllHeaderViews() {
        mHeaderViews.clear();
        notifyWrapper();
    }

    /**
     * The view must not have a parent. Footers show in the order they were added.
     */
    public void addFooterView(View view) {
        mFooterViews.add(new FullWidthLayout(view));
        notifyWrapper();
    }

    private void notifyWrapper() {
        if (mWrapper != null) {
            mWrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mWrapper != null) {
            mWrapper.release();
        }
        mWrapper = adapter == null ? null : new HeaderFooterAdapter(adapter);
        super.setAdapter(mWrapper);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mWrapper != null) {
            mWrapper.register();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mWrapper != null) {
            mWrapper.release();
        }
        super.onDetachedFromWindow();
    }

    /**
     * The column count is known only once GridView has measured; a change re-counts the cells.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mWrapper != null) {
            mWrapper.setNumColumns(getNumColumns());
        }
    }

    /**
     * GridView re-measures a reused cell only when it asks for layout. Empty cells are made to ask
     * each time, since the cell to their left may have changed height.
     */
    @Override
    protected void layoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EmptyCell) {
                child.forceLayout();
            }
        }
        super.layoutChildren();
    }

    /**
     * Holds a header or footer view and measures as wide as the grid's content, though GridView
     * gives it only one column.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(View view) {
            super(view.getContext());
            addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Before the grid's first measure its width is 0; the column width is kept then.
            int gridWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (gridWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(gridWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Invisible cell that fills up a row. GridView starts the next row below the last cell of a
     * row, so an empty cell takes the height of the cell to its left.
     */
    private class EmptyCell extends View {

        EmptyCell(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            int index = HeaderGridView.this.indexOfChild(this);
            if (index > 0) {
                height = HeaderGridView.this.getChildAt(index - 1).getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;
        private int mNumColumns = 1;
        private boolean mRegistered;

        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderFooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            register();
        }

        void register() {
            if (!mRegistered) {
                mAdapter.registerDataSetObserver(mObserver);
                mRegistered = true;
            }
        }

        void release() {
            if (mRegistered) {
                mAdapter.unregisterDataSetObserver(mObserver);
                mRegistered = false;
            }
        }

        void setNumColumns(int numColumns) {
            numColumns = Math.max(1, numColumns);
            if (numColumns != mNumColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            return mHeaderViews.size() * mNumColumns;
        }

        /**
         * The data cells rounded up to whole rows.
         */
        private int dataCells() {
            return (mAdapter.getCount() + mNumColumns - 1) / mNumColumns * mNumColumns;
        }

        private int emptyCellType() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getCount() {
            return headerCells() + dataCells() + mFooterViews.size() * mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                return position % mNumColumns == 0 ? VIEW_TYPE_HEADER_OR_FOOTER : emptyCellType();
            }
            position -= headerCells();
            if (position < mAdapter.getCount()) {
                return mAdapter.getItemViewType(position);
            }
            if (position < dataCells()) {
                return emptyCellType();
            }
            position -= dataCells();
            return position % mNumColumns == 0 ? VIEW_TYPE_HEADER_OR_FOOTER : emptyCellType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                if (position % mNumColumns == 0) {
                    return mHeaderViews.get(position / mNumColumns);
                }
                return emptyCell(convertView);
            }
            position -= headerCells();
            if (position < mAdapter.getCount()) {
                return mAdapter.getView(position, convertView, parent);
            }
            if (position < dataCells()) {
                return emptyCell(convertView);
            }
            position -= dataCells();
            if (position % mNumColumns == 0) {
                return mFooterViews.get(position / mNumColumns);
            }
            return emptyCell(convertView);
        }

        private View emptyCell(View convertView) {
            if (convertView == null) {
                return new EmptyCell(getContext());
            }
            // A recycled cell still has the height of the row it came from.
            convertView.forceLayout();
            return convertView;
        }

        /**
         * Index into the wrapped adapter, or -1 for header, footer and empty cells.
         */
        private int dataPosition(int position) {
            int dataPosition = position - headerCells();
            return dataPosition >= 0 && dataPosition < mAdapter.getCount() ? dataPosition : -1;
        }

        @Override
        public Object getItem(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition < 0 ? null : mAdapter.getItem(dataPosition);
        }

        @Override
        public long getItemId(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition < 0 ? -1 : mAdapter.getItemId(dataPosition);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition >= 0 && mAdapter.isEnabled(dataPosition);
        }
    }
}
