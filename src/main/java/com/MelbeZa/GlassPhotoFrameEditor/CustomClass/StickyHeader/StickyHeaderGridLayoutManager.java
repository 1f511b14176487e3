/*
 * The span lookup reads the attached RecyclerView's adapter so header rows span the full width;
 * recyclerView is set only while attached, and until then every row takes one span. The pinned
 * header is an item decoration that is added on attach, removed on detach and drawn after the
 * children. It finds the section of the first child, rebinds one cached header holder, and
 * measures and lays that holder out by hand because it is never a child. It then offsets the
 * header by the next section header's top. setHeaderShadowSize configures the optional shadow
 * below it.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.StickyHeader;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid for a StickyHeaderAdapter: header rows span all columns, and the header of the section at
 * the top stays pinned there (drawn over the list), pushed up by the next section's header.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    private RecyclerView recyclerView;
    /**
     * Created on first draw and rebound for whichever section is on top.
     */
    private StickyHeaderAdapter.StickyHeaderHolder pinnedHeader;
    private int headerShadowSize;
    private Paint shadowPaint = new Paint();

    private RecyclerView.ItemDecoration pinnedHeaderDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // Nothing is pinned for an empty list or for an adapter of another type.
            if (parent.getChildCount() == 0 || !(parent.getAdapter() instanceof StickyHeaderAdapter))
                return;
            StickyHeaderAdapter adapter = (StickyHeaderAdapter) parent.getAdapter();
            // Child 0 is the first laid-out child, so its section is the one at the top.
            int section = adapter.getSectionForPosition(parent.getChildAdapterPosition(parent.getChildAt(0)));
            if (section < 0)
                return;

            // One header holder is kept and bound again for whichever section is on top.
            if (pinnedHeader == null)
                pinnedHeader = adapter.createHeader(parent, StickyHeaderAdapter.TYPE_HEADER);
            adapter.bindHeader(pinnedHeader, section);
            View header = pinnedHeader.itemView;
            // Uses the header's declared height, or wrap content when it has no layout params.
            int height = header.getLayoutParams() != null ? header.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT;
            header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, height));
            // Without an explicit layout, getHeight and draw would see a zero-sized view, because
            // the header is not attached to the list.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            // The next section's header pushes the pinned one up once it reaches it.
            int top = 0;
            // The next header is found only while it is bound on screen; otherwise the pinned
            // header stays at the top.
            RecyclerView.ViewHolder next = parent.findViewHolderForAdapterPosition(adapter.getHeaderPosition(section + 1));
            if (next != null)
                top = Math.min(0, next.itemView.getTop() - header.getHeight());

            canvas.save();
            canvas.translate(0, top);
            header.draw(canvas);
            if (headerShadowSize > 0) {
                // The shadow starts at the header's bottom, so it moves up together with the
                // header.
                canvas.translate(0, header.getHeight());
                canvas.drawRect(0, 0, header.getWidth(), headerShadowSize, shadowPaint);
            }
            canvas.restore();
        }
    };

    public StickyHeaderGridLayoutManager(int columns) {
        super(null, columns);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Any header row spans every column; all other rows take one column.
                if (recyclerView != null && recyclerView.getAdapter() != null
                        && recyclerView.getAdapter().getItemViewType(position) == StickyHeaderAdapter.TYPE_HEADER)
                    return getSpanCount();
                return 1;
            }
        });
    }

    /**
     * Height in pixels of the shadow drawn below the pinned header; 0 draws none.
     */
    public void setHeaderShadowSize(int size) {
        headerShadowSize = size;
        // The gradient fades from translucent black to transparent over size pixels; the floor of
        // 1 avoids a zero-length gradient when size is 0.
        shadowPaint.setShader(new LinearGradient(0, 0, 0, Math.max(1, size), 0x40000000, 0, Shader.TileMode.CLAMP));
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored for the span lookup.
        recyclerView = view;
        view.addItemDecoration(pinnedHeaderDecoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(pinnedHeaderDecoration);
        recyclerView = null;
    }
}
