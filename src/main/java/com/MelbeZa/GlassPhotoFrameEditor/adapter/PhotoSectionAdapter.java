/*
 * Shows photos grouped into sections under sticky headers and keeps a multi-selection across them.
 * sections holds the photos of each section, and selectedKeys runs parallel to it with one
 * SparseBooleanArray per section, keyed by the photo's index inside that section. The constructor
 * and resetSelection build one array for each section present at that time. While
 * Glob.isSelectionMode is set, selected items are dimmed and show a check mark; outside it, every
 * item looks unselected. getSelectedItems turns the keys back into PhotoItem objects.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.StickyHeader.StickyHeaderAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.listener.SelectionListener;
import com.MelbeZa.GlassPhotoFrameEditor.model.PhotoItem;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotoSectionAdapter extends StickyHeaderAdapter
{

    /**
     * Section i of this list matches entry i of selectedKeys; the same list object is kept, so
     * sections added to it later need resetSelection to get matching arrays.
     */
    private ArrayList<ArrayList<PhotoItem>> sections;
    Context context;
    private int itemWidth;
    private int itemHeight;
    /**
     * Compared with the title of a section's first item, so that the fixed words "Today" or
     * "Yesterday" are shown instead.
     */
    private String yesterdayLabel;
    private String todayLabel;
    public SelectionListener listener = null;
    /**
     * Only true values are stored, because a deselected index is deleted, so each array's size is
     * its number of selected photos.
     */
    private ArrayList<SparseBooleanArray> selectedKeys;

    public PhotoSectionAdapter(Context context, ArrayList<ArrayList<PhotoItem>> photoSections, int srcItemWidth,
                               int srcItemHeight, String todayLabel, String yesterdayLabel)
    {
        sections = photoSections;
        this.context = context;
        selectedKeys = new ArrayList<SparseBooleanArray>();
        itemHeight = srcItemHeight;
        itemWidth = srcItemWidth;
        this.todayLabel = todayLabel;
        this.yesterdayLabel = yesterdayLabel;
        for (int i = 0; i < photoSections.size(); i++)
            selectedKeys.add(new SparseBooleanArray());
    }

    @Override
    public int getSectionCount()
    {
        return sections.size();
    }

    @Override
    public int getSectionItemCount(int section)
    {
        return sections.get(section).size();
    }

    @Override
    public StickyHeaderHolder createHeader(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_header, parent, false);
        return new SectionHeaderHolder(v);
    }

    @Override
    public StickyItemHolder createItem(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item, parent, false);
        // Every item cell gets the fixed size from the constructor, with a 1-pixel gap on each
        // side.
        v.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        v.setPadding(1, 1, 1, 1);
        return new SectionItemHolder(v);
    }

    public static class SectionHeaderHolder extends StickyHeaderHolder
    {
        TextView label;

        SectionHeaderHolder(View v)
        {
            super(v);
            label = (TextView) v.findViewById(R.id.label);
        }
    }


    public static class SectionItemHolder extends StickyItemHolder
    {
        ImageView image;
        ImageView checkMark;
        View rootView;

        SectionItemHolder(View v)
        {
            super(v);
            image = (ImageView) v.findViewById(R.id.iv_single_raw);
            checkMark = (ImageView) v.findViewById(R.id.iv_select);
            rootView = v;
        }
    }

    @Override
    public void bindHeader(StickyHeaderHolder holder, int section)
    {
        SectionHeaderHolder h = (SectionHeaderHolder) holder;
        // Each section must hold at least one item, since the header text comes from its first
        // photo's title; any title other than the two labels is shown as it is.
        if (sections.get(section).get(0).getTitle().equals(todayLabel))
        {
            h.label.setText("Today");
        }
        else if (sections.get(section).get(0).getTitle().equals(yesterdayLabel))
        {
            h.label.setText("Yesterday");
        }
        else
            h.label.setText(sections.get(section).get(0).getTitle());
    }

    /**
     * Reports whether position is a key in that section's array; a key exists only while its photo
     * is selected.
     */
    private boolean isSelected(final int section, final int position)
    {
        boolean state = false;
        for (int j = 0; j < selectedKeys.size(); j++)
        {
            for (int i = 0; i < selectedKeys.get(section).size(); i++)
            {
                if (selectedKeys.get(section).keyAt(i) == position)
                {
                    state = true;
                }
            }
        }
        return state;
    }

    @Override
    public void bindItem(StickyItemHolder holder, final int section, final int position)
    {
        final SectionItemHolder h = (SectionItemHolder) holder;
        Glide.with(h.rootView.getContext())
                .load(sections.get(section).get(position).getUri().toString()).into(h.image);

        if (Glob.isSelectionMode)
        {
            // setImageAlpha needs API 16, so on older devices only the check mark shows the state.
            if (selectedKeys.get(section).get(position, false))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    h.image.setImageAlpha(150);
                h.checkMark.setVisibility(View.VISIBLE);
            } else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    h.image.setImageAlpha(255);
                h.checkMark.setVisibility(View.INVISIBLE);
            }
            // The listener applies the look for the current selection again on every touch, and
            // returns false so the event still reaches other handlers such as click.
            h.image.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (isSelected(section, position))
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            h.image.setImageAlpha(150);
                        h.checkMark.setVisibility(View.VISIBLE);
                    } else
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            h.image.setImageAlpha(255);
                        h.checkMark.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            });
        } else
        {
            // Leaving selection mode clears the listener and resets the look, since a recycled
            // holder could still carry a selected look.
            h.image.setOnTouchListener(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                h.image.setImageAlpha(255);
            h.checkMark.setVisibility(View.INVISIBLE);
        }
        // The activated state follows the selection even outside selection mode.
        h.itemView.setActivated(selectedKeys.get(section).get(position, false));
    }

    /**
     * position is the index inside the section and is used as the key. sectionPosition is used
     * only for the call to notifyItemChanged.
     */
    public void toggleSelection(int section, int position, final int sectionPosition)
    {
        // A selected index is deleted rather than set to false, so only selected keys remain.
        if (selectedKeys.get(section).get(position, false))
            selectedKeys.get(section).delete(position);
        else
            selectedKeys.get(section).put(position, true);
        // refresh the toggled item
        notifyItemChanged(sectionPosition);
    }

    public void resetSelection()
    {
        selectedKeys = new ArrayList<SparseBooleanArray>();
        for (int i = 0; i < sections.size(); i++)
            selectedKeys.add(new SparseBooleanArray());
        // Rebuilt with one empty array per current section, then the whole list is redrawn.
        notifyDataSetChanged();
    }

    public int getSelectedCount()
    {
        int count = 0;
        // Sums the sizes of all arrays. Since only selected keys are stored, selecting indexes 2
        // and 5 in section 0 and index 0 in section 1 gives 3.
        for (int j = 0; j < selectedKeys.size(); j++)
            for (int i = 0; i < selectedKeys.get(j).size(); i++)
                count++;
        return count;
    }

    public ArrayList<PhotoItem> getSelectedItems()
    {
        ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
        // Sections come in ascending order and SparseBooleanArray keeps its keys ascending, so the
        // example above yields photos 2 and 5 of section 0, then photo 0 of section 1.
        for (int i = 0; i < selectedKeys.size(); i++)
        {
            for (int j = 0; j < selectedKeys.get(i).size(); j++)
            {
                items.add(sections.get(i).get(selectedKeys.get(i).keyAt(j)));
            }
        }
        return items;
    }
}
