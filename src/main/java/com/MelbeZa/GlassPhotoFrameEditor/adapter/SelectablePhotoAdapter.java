/*
 * Shows a flat grid of photos from a list of Uri values and tracks which adapter positions are
 * selected. Each photo is loaded by treating the Uri's string form as a file path. selectedKeys
 * stores only selected positions, so its size is the selection count and its keys give the
 * selected positions in ascending order. The selected look, a dimmed image with a check mark,
 * appears only while Glob.isSelectionMode is set. Callers change the selection through
 * toggleSelection and clearSelection and read it with getSelectedPositions.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.listener.SelectionListener;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectablePhotoAdapter extends RecyclerView.Adapter<SelectablePhotoAdapter.SelectablePhotoViewHolder>
{

    ArrayList<Uri> photos;
    Context context;
    /**
     * Layout resource for each cell; it must contain the iv_single_raw and iv_select views that
     * the holder looks up.
     */
    int itemLayout;
    AppUtils displayUtil;
    /**
     * Side length in pixels of every square cell.
     */
    int itemSize;
    public SelectionListener listener = null;
    private SparseBooleanArray selectedKeys;

    public SelectablePhotoAdapter(ArrayList<Uri> source, Context context, int layoutId, int itemSize)
    {
        this.photos = source;
        this.context = context;
        this.itemLayout = layoutId;
        displayUtil = new AppUtils();
        selectedKeys = new SparseBooleanArray();
        this.itemSize = itemSize;
    }

    @Override
    public int getItemCount()
    {
        return photos.size();
    }

    public void bindPhoto(final SelectablePhotoViewHolder holder, final int position)
    {
        // The Uri's string is used directly as a file path, so each entry must hold a plain path,
        // not a string with a scheme such as file or content.
        Glide.with(context)
                .load(new File(photos.get(position).toString()))
                .into(holder.image);
        if (Glob.isSelectionMode)
        {
            if (isSelected(position))
            {
                // setImageAlpha needs API 16; older devices show the selection only by the check
                // mark.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    holder.image.setImageAlpha(150);
                holder.checkMark.setVisibility(View.VISIBLE);
            } else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    holder.image.setImageAlpha(255);
                holder.checkMark.setVisibility(View.INVISIBLE);
            }
            // Applies the look for the current selection again on each touch; returning false lets
            // the event reach other handlers such as click.
            holder.image.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (isSelected(position))
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            holder.image.setImageAlpha(150);
                        holder.checkMark.setVisibility(View.VISIBLE);
                    } else
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            holder.image.setImageAlpha(255);
                        holder.checkMark.setVisibility(View.INVISIBLE);
                    }

                    return false;
                }
            });

        } else
        {
            // Outside selection mode the listener is dropped and the cell reset, because a
            // recycled holder may still show an earlier selection.
            holder.image.setOnTouchListener(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.image.setImageAlpha(255);
            holder.checkMark.setVisibility(View.INVISIBLE);
        }
        // The activated state follows the selection whatever the mode.
        holder.itemView.setActivated(selectedKeys.get(position, false));
    }

    public SelectablePhotoViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        // Cells are square, itemSize on each side, with a 1-pixel gap all round.
        view.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
        view.setPadding(1, 1, 1, 1);
        return new SelectablePhotoViewHolder(view);
    }

    @Override
    public SelectablePhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SelectablePhotoViewHolder holder,
                                final int position)
    {
        bindPhoto(holder, position);
    }

    public static class SelectablePhotoViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView image;
        public ImageView checkMark;

        public SelectablePhotoViewHolder(View itemView)
        {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_single_raw);
            checkMark = (ImageView) itemView.findViewById(R.id.iv_select);
        }
    }

    public void clearSelection()
    {
        // Empties the selection and redraws every cell, since any of them might have been
        // selected.
        selectedKeys.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int pos)
    {
        // A position is deleted rather than stored as false, which keeps only selected positions;
        // getSelectedCount and getSelectedPositions depend on that.
        if (selectedKeys.get(pos, false))
            selectedKeys.delete(pos);
        else
            selectedKeys.put(pos, true);

        // refresh the toggled item
        notifyItemChanged(pos);
    }

    public int getSelectedCount()
    {
        return selectedKeys.size();
    }

    /**
     * True when pos is one of the stored keys; with positions 1 and 4 selected, isSelected(4) is
     * true and isSelected(2) is false.
     */
    public boolean isSelected(int pos)
    {
        boolean state = false;
        for (int i = 0; i < selectedKeys.size(); i++)
        {
            if (selectedKeys.keyAt(i) == pos)
                state = true;
        }
        return state;
    }

    public List<Integer> getSelectedPositions()
    {
        // Keys come out in ascending order, so selecting 7 and then 2 returns [2, 7].
        List<Integer> selectedPositions = new ArrayList<Integer>(selectedKeys.size());
        for (int i = 0; i < selectedKeys.size(); i++)
        {
            selectedPositions.add(selectedKeys.keyAt(i));
        }
        return selectedPositions;
    }
}
