/*
 * Subclasses supply section sizes, holders and binding; this class maps flat adapter positions to
 * a section and an offset by walking the section sizes, so each lookup costs one pass over the
 * sections. Offset 0 is the header and offset n is item n-1. The layout manager uses the
 * package-private position helpers for pinning.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.StickyHeader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter over sections: each section is one header row followed by its items, so for section
 * sizes [2,3] position 0 is a header, 1 and 2 are items, 3 is a header, 4..6 are items.
 */
public abstract class StickyHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and passed on to createHeader and createItem.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract StickyHeaderHolder createHeader(ViewGroup parent, int viewType);

    public abstract StickyItemHolder createItem(ViewGroup parent, int viewType);

    public abstract void bindHeader(StickyHeaderHolder holder, int section);

    public abstract void bindItem(StickyItemHolder holder, int section, int position);

    public static class StickyHeaderHolder extends RecyclerView.ViewHolder {
        public StickyHeaderHolder(View itemView) {
            super(itemView);
        }
    }

    public static class StickyItemHolder extends RecyclerView.ViewHolder {
        public StickyItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter position of the header row of the given section.
     */
    int getHeaderPosition(int section) {
        // Example with sizes [2,3]: section 2 gives 3 + 4 = 7, which equals the total row count.
        int position = 0;
        for (int s = 0; s < section; s++)
            position += 1 + getSectionItemCount(s);
        return position;
    }

    /**
     * Section holding the given adapter position, or -1 past the end.
     */
    int getSectionForPosition(int position) {
        // With sizes [2,3], position 3 passes the first end of 3 and falls before 7, so it is in
        // section 1.
        int end = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            end += 1 + getSectionItemCount(s);
            if (position < end)
                return s;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // The header position one section past the last equals the total number of rows.
        return getHeaderPosition(getSectionCount());
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        // With sizes [2,3], position 4 is in section 1, whose header is at 3, so it is an item.
        return position == getHeaderPosition(section) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
            return createHeader(parent, viewType);
        return createItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = getSectionForPosition(position);
        // Position 5 is offset 2 in section 1, which binds item index 1.
        int offset = position - getHeaderPosition(section);
        if (offset == 0)
            bindHeader((StickyHeaderHolder) holder, section);
        else
            bindItem((StickyItemHolder) holder, section, offset - 1);
    }
}
