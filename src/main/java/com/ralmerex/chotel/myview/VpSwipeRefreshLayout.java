/*
 * Pull-to-refresh layout that does not claim mainly horizontal drags, so swipeable children such
 * as a pager still get them. onInterceptTouchEvent records where each gesture starts. Once a move
 * exceeds the touch slop horizontally and is more horizontal than vertical, it stops intercepting
 * for the rest of that gesture. Other moves go to SwipeRefreshLayout's own logic.
 */
package com.ralmerex.chotel.myview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Does not intercept mainly horizontal drags, so they reach the child views.
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {


    /**
     * True once the current gesture has been classed as a horizontal drag. It is reset on down, up
     * and cancel.
     */
    private boolean isDragging;
    private float downX;
    private float downY;

    /**
     * Platform touch slop for this context, in pixels. A horizontal move must exceed it before it
     * counts as a drag.
     */
    private final int touchSlop;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                // Each new gesture starts unclassified, so a previous horizontal drag cannot block
                // a later vertical pull.
                isDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Once a gesture is horizontal, every further move is left to the children without
                // asking the parent class.
                if (isDragging) {
                    return false;
                }

                final float y = ev.getY();
                final float x = ev.getX();
                final float yDiff = Math.abs(y - downY);
                final float xDiff = Math.abs(x - downX);

                // With a slop of 8 pixels, a move of 20 pixels across and 5 down is treated as
                // horizontal and passed on. A move of 5 across and 20 down falls through to the
                // refresh logic.
                if (xDiff > touchSlop && xDiff > yDiff) {
                    isDragging = true;
                    return false;
                }
            }
        }

        // Down, up, cancel and moves not yet classed as horizontal all reach SwipeRefreshLayout,
        // so vertical pulls can still start a refresh.
        return super.onInterceptTouchEvent(ev);
    }


}
