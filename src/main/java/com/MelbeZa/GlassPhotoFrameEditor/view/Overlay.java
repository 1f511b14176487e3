/*
 * Wraps a subclass's content view in a bordered inner frame with three corner handles, and handles
 * its own gestures. Dragging the body shifts the overlay through its translation. Touches on the
 * scale handle go to scaleAndRotate, which sets scale and rotation about the view's centre from
 * the finger's distance and angle to that centre. The delete handle detaches the overlay from its
 * parent, and the edit handle hands control to the subclass through applyStyle().
 */
package com.MelbeZa.GlassPhotoFrameEditor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.R;

/**
 * A movable sticker: getMainView() in a bordered frame with a delete handle (top left), an edit
 * handle (top right) and a scale/rotate handle (bottom right). Dragging the body moves it; a
 * touch shows the border and handles again.
 */
public abstract class Overlay extends FrameLayout {

    private FrameLayout frame;
    private GradientDrawable border;
    private ImageView deleteHandle, editHandle, scaleHandle;
    private float lastX, lastY;
    private float startDistance, startAngle, startScale, startRotation;

    public Overlay(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int handleSize = Math.round(24 * density);

        border = new GradientDrawable();
        // The stroke is at least one pixel wide: density 0.75 rounds to 1, and density 3 gives 3.
        border.setStroke(Math.max(1, Math.round(density)), Color.WHITE);

        // The frame sits half a handle in from each side, so the handles centre on its corners.
        frame = new FrameLayout(context);
        frame.setBackground(border);
        // getMainView() runs here, inside the superclass constructor, before the subclass's field
        // initializers and constructor body; a subclass field set by an initializer would be reset
        // afterwards.
        frame.addView(getMainView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams frameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frameParams.setMargins(handleSize / 2, handleSize / 2, handleSize / 2, handleSize / 2);
        addView(frame, frameParams);

        deleteHandle = addHandle(R.drawable.ic_sticker_delete, Gravity.TOP | Gravity.LEFT, handleSize);
        editHandle = addHandle(R.drawable.ic_sticker_edit, Gravity.TOP | Gravity.RIGHT, handleSize);
        scaleHandle = addHandle(R.drawable.ic_sticker_scale, Gravity.BOTTOM | Gravity.RIGHT, handleSize);

        deleteHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(Overlay.this);
                }
            }
        });
        editHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyStyle();
            }
        });
        scaleHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                scaleAndRotate(event);
                // Consuming the event keeps it from reaching this overlay's onTouchEvent, so
                // dragging the handle does not also move the body.
                return true;
            }
        });
    }

    public abstract View getMainView();

    /**
     * Called when the edit handle is tapped.
     */
    protected abstract void applyStyle();

    private ImageView addHandle(int resId, int gravity, int size) {
        ImageView handle = new ImageView(getContext());
        handle.setImageResource(resId);
        addView(handle, new LayoutParams(size, size, gravity));
        return handle;
    }

    public void setControlItemsHidden(boolean hidden) {
        int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
        // INVISIBLE rather than GONE keeps the handles in layout; the border is hidden by dropping
        // the frame's background.
        frame.setBackground(hidden ? null : border);
        deleteHandle.setVisibility(visibility);
        editHandle.setVisibility(visibility);
        scaleHandle.setVisibility(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setControlItemsHidden(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates give the finger's movement since the previous event,
                // unaffected by this view's own translation; e.g. a last x of 100 and a new x of
                // 112 shift the overlay 12 pixels right.
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
                break;
        }
        // The position is stored after every action, so the first move measures from the down
        // position.
        lastX = event.getRawX();
        lastY = event.getRawY();
        // Returning true on the down event is what keeps the gesture's move events coming here.
        return true;
    }

    /**
     * Scales and rotates about the centre, following the handle's distance and angle from it.
     */
    private void scaleAndRotate(MotionEvent event) {
        int[] parentLocation = new int[2];
        ((View) getParent()).getLocationOnScreen(parentLocation);
        // This is the overlay's centre on screen: the parent's screen position plus the layout
        // offset, the translation and half the size. Scale and rotation use the centre as their
        // default pivot, so they leave it in place.
        float dx = event.getRawX() - (parentLocation[0] + getLeft() + getTranslationX() + getWidth() / 2f);
        float dy = event.getRawY() - (parentLocation[1] + getTop() + getTranslationY() + getHeight() / 2f);
        float distance = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A floor of 1 keeps the later division finite when the press lands on the centre.
            startDistance = Math.max(1, distance);
            startAngle = angle;
            startScale = getScaleX();
            startRotation = getRotation();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // E.g. a press 100 px from the centre at scale 1, dragged out to 150 px, gives 1.5;
            // the scale never drops below 0.2. The rotation adds the angle swept since the press.
            float scale = Math.max(0.2f, startScale * distance / startDistance);
            setScaleX(scale);
            setScaleY(scale);
            setRotation(startRotation + angle - startAngle);
            // The handles keep their size on screen.
            for (View handle : new View[] {deleteHandle, editHandle, scaleHandle}) {
                handle.setScaleX(1 / scale);
                handle.setScaleY(1 / scale);
            }
        }
    }
}
