// Stand-in for the list-adapter library's view holder (com.e.a.d), which no registry serves:
// one row of a com.e.a.a.b adapter, with the lookups its callers make on the row's views.
package com.e.a;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class d extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public d(View itemView) {
        super(itemView);
    }

    /** The row's view with this id (looked up once, then kept). */
    public View a(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    /** Sets the text of the row's TextView with this id. */
    public void a(int viewId, String text) {
        ((TextView) a(viewId)).setText(text);
    }

    /** Sets the click listener of the row's view with this id. */
    public void a(int viewId, View.OnClickListener listener) {
        a(viewId).setOnClickListener(listener);
    }
}
