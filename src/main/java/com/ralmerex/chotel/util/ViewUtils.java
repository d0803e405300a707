/*
 * A view can have only one parent, and adding a view that still has a parent throws
 * IllegalStateException, so this detaches it first.
 */
package com.ralmerex.chotel.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * View helpers.
 */
public class ViewUtils {

    /** Detaches the view from its parent, if it has one. */
    public static void removeFromParent(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // A parent that is not a ViewGroup, such as a window's root, leaves the view untouched.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
