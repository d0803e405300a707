/*
 * onMeasure swaps an open height limit for a bounded one before the platform measure runs, and
 * raises skipRebind only around that call.
 */
package com.ralmerex.chotel.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that shows all its rows when its parent leaves its height open (a list row or a
 * scroll view), and that tells its adapter through skipRebind when a row is only being measured,
 * so that the adapter may hand the recycled view back as it is.
 */
public class MyGridView extends GridView {

    /** True while the grid measures; the row asked for then is not shown. */
    public boolean skipRebind;

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top
            // two bits hold the mode; AT_MOST with that size makes GridView add up every row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        skipRebind = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            skipRebind = false;
        }
    }
}
