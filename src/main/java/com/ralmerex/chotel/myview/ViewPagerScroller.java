package com.ralmerex.chotel.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Scroller whose scrolls always take the configured duration (500 by default).
 */
public class ViewPagerScroller extends Scroller {
    private int  duration = 500;

    Context context;
    public ViewPagerScroller(Context context) {
        super(context);
        this.context=context;
    }

    public ViewPagerScroller(Context context,Interpolator interpolator) {
        super(context, interpolator);
        this.context=context;
    }

    /**
     * Sets this scroller as the ViewPager's scroller via reflection.
     * @param viewPager the pager to attach to
     * @param duration scroll duration to use
     */
    public void attachTo(ViewPager viewPager,int duration){
        try {
            // Reflection on the pager's field "mScroller". Any exception leaves the pager's own
            // scroller in place.
            Field  mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            setDuration(duration);
            mScroller.set(viewPager, this);

        } catch (Exception e) {
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int d) {
        // The caller's duration d is ignored; every scroll uses the field.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getScrollDuration() {
        return duration;
    }
}
