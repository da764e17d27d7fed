/*
 * Scrolls a row of adapter views sideways, keeping as children only the views that show. The
 * scroll position is m_iFirstPosition plus m_iFirstLeft: drags reach ScrollItems through the
 * GestureDetector, and flings reach it frame by frame through the Scroller in computeScroll. Both
 * then go to LayoutItems, which adds, drops and places the children. A data change or setSelection
 * only sets a flag; the next onLayout recycles every child so that LayoutItems builds the row
 * again from the adapter.
 */
package com.evreza.ui.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its items out in one row and scrolls them sideways by dragging or flinging.
 * Only the items in view are children; the ones that scroll out are handed back to the adapter
 * as convertView. A tap on an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter m_Adapter = null;
    // The adapter position of the first child, and its left edge (0 or less once laid out).
    private int m_iFirstPosition = 0;
    private int m_iFirstLeft = 0;
    /**
     * Set by the observer and setSelection, and cleared by onLayout once every child has been
     * recycled.
     */
    private boolean m_isDataChanged = false;
    /**
     * True from the first onScroll until the next onDown, so children stop getting the events of a
     * drag.
     */
    private boolean m_isScrolling = false;
    /**
     * The Scroller's x on the last frame; a fling starts at 0, so each frame scrolls by the change
     * since then.
     */
    private int m_iLastFlingX = 0;
    /**
     * Views that left the row, handed out in order as convertView; poll gives null when it is
     * empty.
     */
    private LinkedList<View> m_RecycleViews = new LinkedList<View>();
    private Scroller m_Scroller = null;
    private GestureDetector m_GestureDetector = null;

    private DataSetObserver m_DataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            m_isDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Goes back to the first item at the left edge, then rebuilds as for a change.
            m_iFirstPosition = 0;
            m_iFirstLeft = 0;
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Scroller = new Scroller(context);
        m_GestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                m_isScrolling = false;
                // A touch stops a fling that is still running.
                m_Scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                m_isScrolling = true;
                // Keeps a scrolling parent from taking the drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, and that moves the items left.
                ScrollItems((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                m_iLastFlingX = 0;
                // The velocity is negated so that the scroll runs the same way as a drag. The wide
                // bounds mean the Scroller itself never stops the fling; LayoutItems ends it with
                // forceFinished when an edge is reached.
                m_Scroller.fling(0, 0, (int) -velocityX, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A child is matched by x alone; its adapter position is the first position plus
                // its child index.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int iPosition = m_iFirstPosition + i;
                        performItemClick(child, iPosition, m_Adapter.getItemId(iPosition));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return m_Adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (m_Adapter != null) {
            m_Adapter.unregisterDataSetObserver(m_DataObserver);
        }
        m_Adapter = adapter;
        if (m_Adapter != null) {
            m_Adapter.registerDataSetObserver(m_DataObserver);
        }
        // A new adapter's views are not the old one's to reuse.
        removeAllViewsInLayout();
        m_RecycleViews.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position comes first, or the last items fill the row.
     */
    @Override
    public void setSelection(int position) {
        m_iFirstPosition = Math.max(position, 0);
        m_iFirstLeft = 0;
        m_isDataChanged = true;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before any child does, and returning true keeps the
        // gesture coming here.
        m_GestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return true;
    }

    // Once a drag starts, the children get no click.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return m_isScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public void computeScroll() {
        // With getCurrX going 0, 40, 70, the items scroll by 40 and then by 30.
        if (m_Scroller.computeScrollOffset()) {
            int iX = m_Scroller.getCurrX();
            ScrollItems(iX - m_iLastFlingX);
            m_iLastFlingX = iX;
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (m_Adapter == null) {
            return;
        }
        // LayoutItems then makes fresh views from m_iFirstPosition at m_iFirstLeft.
        if (m_isDataChanged) {
            m_isDataChanged = false;
            while (getChildCount() > 0) {
                RecycleChild(0);
            }
        }
        LayoutItems();
    }

    private void ScrollItems(int iDistance) {
        if (m_Adapter == null || iDistance == 0) {
            return;
        }
        m_iFirstLeft -= iDistance;
        LayoutItems();
        invalidate();
    }

    /**
     * Adds the items that came into view, drops the ones that left it, keeps the first item from
     * leaving the left edge and the last from leaving the right edge, then places the children.
     */
    private void LayoutItems() {
        int iCount = m_Adapter.getCount();
        int iWidth = getWidth();

        // A first position past the end, after the data shrinks or setSelection, falls back to the
        // last item. The right-edge shift below then pulls the earlier items back in.
        if (m_iFirstPosition >= iCount) {
            while (getChildCount() > 0) {
                RecycleChild(0);
            }
            m_iFirstPosition = Math.max(iCount - 1, 0);
            m_iFirstLeft = 0;
        }
        if (iCount == 0) {
            return;
        }

        // Drops children that lie wholly left of the edge, but always keeps one. With a first
        // width of 100 and m_iFirstLeft -130, one child goes, m_iFirstLeft becomes -30 and the
        // position moves up by one.
        while (getChildCount() > 1 && m_iFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
            m_iFirstLeft += getChildAt(0).getMeasuredWidth();
            RecycleChild(0);
            m_iFirstPosition++;
        }
        // Fills a gap at the left with earlier items, each put first and its width taken off.
        while (m_iFirstLeft > 0 && m_iFirstPosition > 0) {
            m_iFirstPosition--;
            m_iFirstLeft -= AddItem(m_iFirstPosition, 0).getMeasuredWidth();
        }

        int iRight = m_iFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            iRight += getChildAt(i).getMeasuredWidth();
        }
        // The check for no children makes sure one item is added even when the width is still 0.
        while ((iRight < iWidth || getChildCount() == 0) && m_iFirstPosition + getChildCount() < iCount) {
            iRight += AddItem(m_iFirstPosition + getChildCount(), -1).getMeasuredWidth();
        }
        // Drops trailing children that start at or past the right edge.
        while (getChildCount() > 1 && iRight - getChildAt(getChildCount() - 1).getMeasuredWidth() >= iWidth) {
            iRight -= getChildAt(getChildCount() - 1).getMeasuredWidth();
            RecycleChild(getChildCount() - 1);
        }

        int iShift = 0;
        // The last item is pulled to the right edge, but item 0 is never pushed right of the left
        // edge. With a width of 300 and two items of 100 at 0, iRight is 200 and the shift of 100
        // is cut back to 0, so a short row stays at the left.
        if (iRight < iWidth && m_iFirstPosition + getChildCount() == iCount) {
            iShift = iWidth - iRight;
        }
        if (m_iFirstPosition == 0 && m_iFirstLeft + iShift > 0) {
            iShift = -m_iFirstLeft;
        }
        // Lays out again with the shifted offset, so that the items this brings into view are
        // added.
        if (iShift != 0) {
            m_Scroller.forceFinished(true);
            m_iFirstLeft += iShift;
            LayoutItems();
            return;
        }

        int iLeft = m_iFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int iTop = getPaddingTop();
            child.layout(iLeft, iTop, iLeft + child.getMeasuredWidth(), iTop + child.getMeasuredHeight());
            iLeft += child.getMeasuredWidth();
        }
    }

    private View AddItem(int position, int iIndex) {
        View child = m_Adapter.getView(position, m_RecycleViews.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, iIndex, params, true);

        // A positive width in the params is exact; otherwise the item measures at its own width.
        // The height comes from the view's height less the vertical padding.
        int iWidthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int iHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                getPaddingTop() + getPaddingBottom(), params.height);
        child.measure(iWidthSpec, iHeightSpec);
        return child;
    }

    private void RecycleChild(int iIndex) {
        // Queued first, because removing the view would shift the indexes.
        m_RecycleViews.offer(getChildAt(iIndex));
        removeViewInLayout(getChildAt(iIndex));
    }
}
