/*
 * Turns single taps on RecyclerView rows into item-click callbacks with the tapped child and its
 * adapter position. The RecyclerView calls onInterceptTouchEvent for each touch event. A
 * GestureDetector reports true only when a tap lifts, and the row under the finger is then passed
 * to the listener.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Utility;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    GestureDetector gestureDetector;

    public interface OnItemClickListener{
        void onItemClick(View childView, int position);
    }
    public RecyclerItemClickListener(Context context, RecyclerItemClickListener.OnItemClickListener listener){
        this.listener=listener;
        gestureDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){

            @Override public boolean onSingleTapUp(MotionEvent e){
                return true;
            }
        });
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector returns true only for onSingleTapUp, so scrolling and long presses fire no
        // click.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION when the child is not bound to an
            // adapter item.
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // Returning false never takes over the gesture, so scrolling and the row's own touch
        // handling keep working.
        return false;
    }
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
}
