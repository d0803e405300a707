/*
 * Gives every RecyclerView item the same offset on all four sides. Neighbouring offsets add, so
 * items end up twice the space apart (space 8 gives 16), while the list edges get a single space.
 */
package com.ralmerex.chotel.myview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration{

    private int space;

    public SpacingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
        outRect.top = space;
    }
}
