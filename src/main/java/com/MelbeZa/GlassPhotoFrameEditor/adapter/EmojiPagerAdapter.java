/*
 * Builds one page per emoji group for a ViewPager shown inside a dialog. Each page inflates a grid
 * whose adapter is an EmojiAdapter for the group at the page's position. Tapping a cell hands that
 * emoji's resource to the EmojiPicker singleton and closes the dialog. Pages are added to the
 * container when created and removed when destroyed, and the returned page view itself serves as
 * the page key.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.EmojiPicker;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

public class EmojiPagerAdapter extends PagerAdapter {

    private int pageCount;
    Context context;
    private Dialog dialog;
    private AppUtils displayUtil;

    public EmojiPagerAdapter(Context context, int pageCount, Dialog dialog) {
        this.context = context;
        // Must not exceed Glob.emojiResources.length, because each page position is used as a
        // group index.
        this.pageCount = pageCount;
        displayUtil = new AppUtils();
        this.dialog = dialog;
    }

    // Return the number of views available.
    @Override
    public int getCount() {
        return pageCount;
    }

    // Returns true if a particular object (page) is from a particular page
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the inflated page itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_grid, container, false);
        // add the view to the ViewPager
        container.addView(viewGroup);
        GridView gridview = (GridView) viewGroup.findViewById(R.id.grid_emoji_fragment);
        // Six columns fit across the screen; a width of 720 gives columns of 120.
        gridview.setColumnWidth(displayUtil.getScreenWidth(context) / 6);
        gridview.setAdapter(new EmojiAdapter(context, position));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int groupPosition,
                                    long id) {
                // groupPosition is the cell index within this page's group and position is the
                // page, so the pair selects emoji [position][groupPosition].
                EmojiPicker.getInstance().pickEmoji(Glob.emojiResources[position][groupPosition]);
                dialog.dismiss();
            }
        });
        return viewGroup;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
