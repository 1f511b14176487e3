/*
 * Shows each drawable in Glob.frameResources as a square thumbnail in a Gallery, creating a new
 * ImageView for every position.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

public class FrameGalleryAdapter extends BaseAdapter
{

    private Context context;

    public FrameGalleryAdapter(Context c)
    {
        context = c;
    }

    @Override
    public int getCount()
    {
        return Glob.frameResources.length;
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        try
        {
            ImageView imageView = new ImageView(context);

            // The same value sets both sides; getDimension gives pixels as a float, and the cast
            // truncates it.
            int itemSize = (int) context.getResources().getDimension(R.dimen.frame_item_size);
            imageView.setLayoutParams(new Gallery.LayoutParams(itemSize, itemSize));
            imageView.setPadding(1, 2, 1, 2);
            // FIT_XY stretches the frame to fill the square, whatever its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(Glob.frameResources[position]);
            view = imageView;
            return view;

        } catch (Exception e)
        {
            return null;
        }
    }
}
