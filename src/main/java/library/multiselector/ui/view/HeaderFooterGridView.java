package library.multiselector.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that shows footer views below its items, each across the grid's whole width.
 * The items' adapter is wrapped: the last row of items is filled up with empty cells, and each
 * footer takes one row whose first cell holds it and whose other cells stay empty.
 */
public class HeaderFooterGridView extends GridView {

    private final List<View> mFooterViews = new ArrayList<>();
    private final List<Boolean> mFooterSelectable = new ArrayList<>();
    private ListAdapter mItemAdapter;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooterViews.add(v);
        mFooterSelectable.add(isSelectable);
        if (mItemAdapter != null) {
            setAdapter(mItemAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mItemAdapter = adapter;
        ListAdapter old = getAdapter();
        if (old instanceof FooterAdapter) {
            ((FooterAdapter) old).release();
        }
        super.setAdapter(adapter == null || mFooterViews.isEmpty() ? adapter : new FooterAdapter(adapter));
    }

    private int columns() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /** Holds a footer and measures it at the grid's inner width. */
    private class FooterCell extends FrameLayout {
        FooterCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft() - HeaderFooterGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell as high as the view it stands beside. */
    private static class Filler extends View {
        private final View mBeside;

        Filler(Context context, View beside) {
            super(context);
            mBeside = beside;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = mBeside == null ? 0 : mBeside.getMeasuredHeight();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class FooterAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        private final DataSetObserver mObserver;

        FooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        /** Cells taken by the items, the last row filled up. */
        private int itemCells() {
            int columns = columns();
            return (mAdapter.getCount() + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            return itemCells() + mFooterViews.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItemId(position) : -1;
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
            if (position < mAdapter.getCount()) {
                return mAdapter.isEnabled(position);
            }
            int footer = (position - itemCells()) / columns();
            return footer >= 0 && (position - itemCells()) % columns() == 0 && mFooterSelectable.get(footer);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < mAdapter.getCount()) {
                return mAdapter.getView(position, convertView, parent);
            }
            int cells = itemCells();
            if (position < cells) {
                // the rest of the last row of items
                View rowStart = parent.getChildCount() > 0 ? parent.getChildAt(parent.getChildCount() - 1) : null;
                return new Filler(parent.getContext(), rowStart);
            }
            View footer = mFooterViews.get((position - cells) / columns());
            if ((position - cells) % columns() != 0) {
                return new Filler(parent.getContext(), footer);
            }
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            FooterCell cell = new FooterCell(parent.getContext());
            cell.addView(footer);
            return cell;
        }
    }
}
