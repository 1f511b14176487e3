/*
 * Shows one round color swatch per entry of a list of color resource ids in an adapter-backed list
 * or grid. getCount sizes the list from colors, and getView recolors a mutated copy of the
 * circle_blue layer drawable and gives it a white outline. Items have no data object or id, so
 * only the position selects the color.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.R;

import java.util.ArrayList;

public class ColorAdapter extends BaseAdapter {
    /**
     * These are color resource ids, not ARGB values, because getView resolves each one through
     * ContextCompat.getColor.
     */
    ArrayList<Integer> colors;
    Context context;

    public ColorAdapter(Context context, ArrayList<Integer> colors) {
        this.context = context;
        this.colors = colors;
    }

    public int getCount() {
        return this.colors.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored. The cast means
        // the context must be an Activity, or a ClassCastException follows.
        View inflate = ((Activity) this.context).getLayoutInflater().inflate(R.layout.single_raw_text_color, viewGroup, false);
        ColorViewHolder colorViewHolder = new ColorViewHolder();
        colorViewHolder.imageView = (ImageView) inflate.findViewById(R.id.iv_single_raw_color);
        // mutate() gives this swatch its own drawable state, so recoloring it leaves the
        // circle_blue resource and the other rows unchanged.
        GradientDrawable gradientDrawable = (GradientDrawable) ((LayerDrawable) ContextCompat.getDrawable(this.context, R.drawable.circle_blue).mutate()).findDrawableByLayerId(R.id.my_circle_blue);
        gradientDrawable.setColor(ContextCompat.getColor(this.context, this.colors.get(i).intValue()));
        // The stroke is 2 px wide.
        gradientDrawable.setStroke(2, Color.WHITE);
        colorViewHolder.imageView.setImageDrawable(gradientDrawable);
        return inflate;
    }

    static class ColorViewHolder {
        ImageView imageView;

        ColorViewHolder() {
        }
    }
}
