/*
 * Supplies one thumbnail row for each entry of Glob.effects, previewing an effect on
 * Glob.currentBitmap with Glob.filteredBitmap shown in a second image view. getView inflates a row
 * and fills both images. It then picks the effect by position: 0 is the plain image, 1 a grayscale
 * colour matrix, 2 to 10 a colour resource blended with MULTIPLY, and any later position is left
 * unfiltered. The mapping from position to filter is set here and not in Glob.effects, so
 * reordering that array does not change which filter each row shows.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

public class EffectAdapter extends BaseAdapter
{

    ImageEffectTask preview;
    private Context context;

    public EffectAdapter(Context c)
    {
        context = c;
    }

    @Override
    public int getCount()
    {
        // The row count comes from Glob.effects, while getView decides the filter for each row
        // from its position.
        return Glob.effects.length;
    }

    @Override
    public Object getItem(int position)
    {
        // Position serves as both item and id, so callers get only the row index back.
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
        EffectViewHolder mHolder;
        try
        {
            // A new row is inflated on every call and the passed view is not reused, so each row
            // starts with no colour filter left over from another position.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.single_raw_effect, parent, false);

            mHolder = new EffectViewHolder();
            mHolder.thumb = (ImageView) view.findViewById(R.id.iv_single_raw_effect);
            mHolder.frame = (ImageView) view.findViewById(R.id.iv_mainframe_single_raw);
            // frame shows Glob.filteredBitmap unchanged at every position; only thumb receives the
            // effect.
            mHolder.frame.setImageBitmap(Glob.filteredBitmap);
            preview = new ImageEffectTask(position, mHolder.thumb, context);
            mHolder.thumb.setImageBitmap(Glob.currentBitmap);
            if (position == 0)
            {
                mHolder.thumb.setImageBitmap(Glob.currentBitmap);
                mHolder.thumb.clearColorFilter();
            } else if (position == 1)
            {
                applyGrayscale(mHolder.thumb);
            } else
            {
                if (position == 2)
                {
                    // MULTIPLY scales each channel of the thumbnail by the matching channel of the
                    // colour, so black stays black. For example, a channel of 200 under a tint
                    // channel of 128 becomes about 200*128/255 ≈ 100.
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.colmir_purple_pressed), PorterDuff.Mode.MULTIPLY);
                } else if (position == 3)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.collage_green), PorterDuff.Mode.MULTIPLY);
                } else if (position == 4)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.yellow_layout_pressed), PorterDuff.Mode.MULTIPLY);
                } else if (position == 5)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.colmir_red), PorterDuff.Mode.MULTIPLY);
                } else if (position == 6)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.com_facebook_blue), PorterDuff.Mode.MULTIPLY);
                } else if (position == 7)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.lime), PorterDuff.Mode.MULTIPLY);
                } else if (position == 8)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY);
                } else if (position == 9)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.cyan), PorterDuff.Mode.MULTIPLY);
                } else if (position == 10)
                {
                    mHolder.thumb.setColorFilter(context.getResources().getColor(R.color.tree), PorterDuff.Mode.MULTIPLY);
                } else
                    return view;
            }
        } catch (Exception e)
        {
            return null;
        }
        return view;
    }

    private void applyGrayscale(ImageView iv)
    {
        // Each of the three colour rows averages red, green and blue with weight 0.33, and the
        // last row keeps alpha. A pixel (90, 150, 60) becomes about (99, 99, 99) with its alpha
        // unchanged.
        float mat[] = new float[]{
                0.33f, 0.33f, 0.33f, 0, 0,
                0.33f, 0.33f, 0.33f, 0, 0,
                0.33f, 0.33f, 0.33f, 0, 0,
                0, 0, 0, 1, 0
        };

        ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(mat);
        iv.setColorFilter(matrixColorFilter);

    }

    /**
     * Holds the two image views of a row; a new one is built for each inflated row and is not
     * attached to the view as a tag.
     */
    static class EffectViewHolder
    {
        ImageView thumb;
        ImageView frame;
    }
}
