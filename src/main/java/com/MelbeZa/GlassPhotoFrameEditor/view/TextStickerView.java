/*
 * Keeps a text sticker's text, typeface and colour, and shows the sticker's picture in a lazily
 * made ImageView. The setters only store the style values, and they reach the owner listener when
 * applyStyle runs, which passes the sticker itself along. The image setters and getImageBitmap
 * need getMainView to have run first, because only it creates the image view.
 */
package com.MelbeZa.GlassPhotoFrameEditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.listener.TextResultListener;

public class TextStickerView extends Overlay {

    /**
     * Text starts as an empty string rather than null, so an owner told before any setText gets an
     * empty string.
     */
    private String ownerId, text = "";
    private Typeface typeface = null;
    private int color = 0;
    public TextResultListener owner = null;
    private ImageView imageView;

    public TextStickerView(Context ctx) {
        super(ctx);
    }

    /**
     * Sends the stored style to the owner. With no owner set, nothing happens.
     */
    @Override
    protected void applyStyle() {
        if (this.owner != null) {
            this.owner.applyTextResult(this, this.text, this.typeface, this.color);
        }
    }

    /**
     * Only stores the values. The owner hears of them on the next applyStyle().
     */
    public void setText(String text, Typeface typeface, int color) {
        this.text = text;
        this.typeface = typeface;
        this.color = color;
    }

    public int getColor() {
        return this.color;
    }

    public Bitmap getImageBitmap() {
        // Casts the current drawable, so it only works while the image is a BitmapDrawable, such
        // as one set through setImageBitmap.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Override
    public View getMainView() {
        // Created on the first call and reused afterwards, so every later call returns the same
        // view.
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        return imageView;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setImageBitmap(Bitmap bm) {
        imageView.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

}
