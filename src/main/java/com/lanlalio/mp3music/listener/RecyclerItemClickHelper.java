/*
 * Attached to a RecyclerView as an item touch listener, it feeds the touches that land on a row
 * into a GestureDetector. A completed single tap makes the detector return true, which reports
 * onItemClick with that row and its adapter position and claims the event. A long press is
 * reported from the detector's own callback after it looks up the row under the press point.
 * Touches outside any row are left to the RecyclerView.
 */
package com.lanlalio.mp3music.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on a RecyclerView's rows into taps and long presses of those rows.
 */
public class RecyclerItemClickHelper implements RecyclerView.OnItemTouchListener {

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnRecyclerItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickHelper(Context context, final RecyclerView recyclerView,
            final OnRecyclerItemClickListener listener) {
        this.listener = listener;
        // onSingleTapUp returning true is what makes onTouchEvent return true in
        // onInterceptTouchEvent at the end of a tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up again here because the long press fires later from inside
                // the detector, not from a touch passed in by the RecyclerView.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row whose
                    // adapter position is not known, such as one being removed.
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Only touches over a row reach the detector, and it returns true only on the up event of
        // a single tap. Down and move events therefore stay with the RecyclerView, so scrolling
        // keeps working.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            // Intercepting the up event keeps the RecyclerView from handling this tap as well.
            return true;
        }
        return false;
    }

    /**
     * Left empty: the tap was already reported from onInterceptTouchEvent, and the intercepted up
     * event ends the gesture.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
