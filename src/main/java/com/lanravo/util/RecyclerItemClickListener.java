/*
 * Watches touches on a RecyclerView without consuming them and remembers the item pressed on
 * ACTION_DOWN. A tap that lifts on that same item reports onItemClick. Moving onto another item or
 * empty space, or lifting without a tap, reports isSwipeOutside instead. Presses that start on a
 * clickable descendant are ignored, so buttons inside rows keep their own clicks.
 */
package com.lanravo.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reports a press, a tap and a drag off a RecyclerView item, each with the item's view and adapter
 * position. A touch on a view inside the item that handles its own clicks is left to that view.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface BaseItemClickListener {
        void onItemClick(View view, int position);

        void onTouchDown(View view, int position);

        void isSwipeOutside(View view, int position);
    }

    private final BaseItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    /**
     * Non-null only from a counted press until up, cancel or moving off the item; it gates every
     * later callback.
     */
    private View mPressedView;
    /**
     * Taken at press time; it can be NO_POSITION (-1) while the adapter has pending updates.
     */
    private int mPressedPosition;

    public RecyclerItemClickListener(Context context, BaseItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Fed every event, down and move included, so its tap state stays consistent.
        boolean tap = mGestureDetector.onTouchEvent(e);
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Child bounds are in the RecyclerView's coordinates, so subtracting left and top
                // gives the point inside the item.
                if (child != null && !isOnClickableView(child, e.getX() - child.getLeft(), e.getY() - child.getTop())) {
                    mPressedView = child;
                    mPressedPosition = recyclerView.getChildAdapterPosition(child);
                    mListener.onTouchDown(mPressedView, mPressedPosition);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Also fires over empty space, where child is null; the press is then dropped, so
                // the later up reports nothing.
                if (mPressedView != null && child != mPressedView) {
                    mListener.isSwipeOutside(mPressedView, mPressedPosition);
                    mPressedView = null;
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancel never counts as a tap, so it ends in isSwipeOutside.
            case MotionEvent.ACTION_CANCEL:
                if (mPressedView != null) {
                    if (tap && child == mPressedView) {
                        mListener.onItemClick(mPressedView, mPressedPosition);
                    } else {
                        mListener.isSwipeOutside(mPressedView, mPressedPosition);
                    }
                    mPressedView = null;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** Whether (x, y), in group's coordinates, lies on a clickable view inside group. */
    private static boolean isOnClickableView(View group, float x, float y) {
        if (!(group instanceof ViewGroup)) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) group;
        // Walks from the last child, which is drawn on top, so the topmost view under the point
        // wins.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                // Recurses with coordinates shifted into the child's space, e.g. x 50 over a child
                // at left 40 becomes 10. Only the first visible child hit is checked.
                return child.isClickable() || isOnClickableView(child, x - child.getLeft(), y - child.getTop());
            }
        }
        return false;
    }
}
