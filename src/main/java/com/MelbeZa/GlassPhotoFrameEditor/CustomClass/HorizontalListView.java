/*
 * Holds a ListAdapter and rebuilds every child during measure whenever dataChanged has been set by
 * setAdapter or by the data observer. onLayout places the children in a row and records
 * contentWidth. The scroll position is the view's own scrollX, clamped by scrollTo against
 * maxScroll, which depends on the contentWidth from the last layout. A single GestureDetector
 * handles all touch input: drags scroll directly, flings drive the OverScroller that computeScroll
 * reads back, and taps are matched to a child by x position. Child index equals adapter position,
 * and tap handling relies on that.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Lays every adapter view out in one row, left to right, scrolls that row horizontally by drag
 * or fling and reports a tap on an item through the OnItemClickListener. All items are created
 * at once, which suits the short strips it shows.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Starts true so the first measure builds the children.
     */
    private boolean dataChanged = true;
    /**
     * Padded width of the whole row; it is zero before the first layout, so maxScroll is 0 until
     * then.
     */
    private int contentWidth;
    private OverScroller scroller;
    private GestureDetector gestureDetector;
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The flag must be set before requestLayout so the next measure rebuilds the children.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data is handled exactly like changed data.
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling, so the finger catches the row.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps an enclosing scrolling parent from taking over a horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the current x, so moving the finger 30 pixels
                // left adds 30 to scrollX and the row follows the finger.
                scrollTo(getScrollX() + (int) distanceX, 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because scrollX runs opposite to the finger; the fling range
                // is 0 to maxScroll.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content coordinates, for example scrollX 200 plus a tap at
                // 50 gives 250.
                float x = e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // Uses the child index as the adapter position and item id key, which
                        // relies on createChildren adding one child per position.
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            // Detaches from the old adapter so its changes no longer trigger rebuilds here.
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = listAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        dataChanged = true;
        // A new adapter starts scrolled to the first item.
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Creates one child per adapter position; a null view from the adapter becomes an empty one
     * so child indexes stay equal to positions.
     */
    private void createChildren() {
        // The in-layout variants change children without requesting another layout while measure
        // is running.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Passes a null convert view, so every item view is freshly created.
                View child = adapter.getView(i, null, this);
                if (child == null) {
                    child = new View(getContext());
                    child.setLayoutParams(new LayoutParams(0, 0));
                }
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                // Index -1 appends the child; true suppresses another layout request.
                addViewInLayout(child, -1, params, true);
            }
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            createChildren();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A fixed width is measured exactly; any other width is measured UNSPECIFIED, so items
            // keep their natural width and the row can be wider than the view.
            int childWidthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
            child.measure(childWidthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Example: AT_MOST 200 with the tallest child at 150 and 10+10 padding gives 170; a 250
        // child gives 270, which is capped to 200.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize : maxHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        // Width comes from the spec alone, because the content scrolls instead of growing the
        // view.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children use content coordinates from the left padding and sit edge to edge at their
            // measured widths.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        // Re-clamps the current scroll after contentWidth changes, for example when items are
        // removed.
        scrollTo(getScrollX(), 0);
    }

    private int maxScroll() {
        // Example: a 900-wide row in a 400-wide view can scroll 500; a row narrower than the view
        // gives 0.
        return Math.max(0, contentWidth - getWidth());
    }

    /**
     * Keeps the row inside its bounds: from the first item at the left edge to the last at the
     * right edge.
     */
    @Override
    public void scrollTo(int x, int y) {
        // The y value is always forced to 0.
        super.scrollTo(Math.max(0, Math.min(x, maxScroll())), 0);
    }

    @Override
    public void computeScroll() {
        // Called during drawing; each frame moves to the fling's current x and requests another
        // frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Every touch goes to the gesture detector once, whether or not a child takes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        // Because the two results are combined with OR, onDown returning true keeps the gesture
        // stream coming even when no child takes the down event.
        return super.dispatchTouchEvent(ev) || handled;
    }
}
