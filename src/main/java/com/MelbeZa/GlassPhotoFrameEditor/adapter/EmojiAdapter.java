/*
 * Fills one grid page with the emoji drawables of a single group, taken from row emojiGroup of
 * Glob.emojiResources and loaded into each cell by Glide.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.bumptech.glide.Glide;

public class EmojiAdapter extends BaseAdapter
{
    Context context;
    private int emojiGroup;
    private AppUtils displayUtil;

    public EmojiAdapter(Context c, int index)
    {
        context = c;
        // Index into the first dimension of Glob.emojiResources; it must be a valid row, or
        // getCount throws.
        emojiGroup = index;
        displayUtil = new AppUtils();
    }

    @Override
    public int getCount()
    {
        return Glob.emojiResources[emojiGroup].length;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        EmojiViewHolder mHolder;
        try
        {
            // Wider screens, above 700 by AppUtils.getScreenWidth, get the larger cell layout; all
            // others get the standard one.
            if (displayUtil.getScreenWidth(context) > 700)
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.single_raw_emoji_big_screen, parent, false);
            else view = ((Activity) context).getLayoutInflater().inflate(R.layout.single_raw_emoji, parent, false);
            mHolder = new EmojiViewHolder();
            mHolder.image = (ImageView) view.findViewById(R.id.iv_single_raw);
            // Any failure while inflating or loading is caught and ignored, and the method then
            // returns whatever view it holds at that point.
            Glide.with(context).load(Glob.emojiResources[emojiGroup][position]).into(mHolder.image);
        } catch (Exception e)
        {
        }

        return view;
    }

    static class EmojiViewHolder
    {
        ImageView image;
    }
}
