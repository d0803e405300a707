// Stand-in for the list-adapter library's item-click listener (com.e.a.b.b), which no registry serves.
package com.e.a.b;

import com.e.a.d;

public interface b<T> {
    /** A tap on the row at this data position. */
    void a(d holder, T data, int position);
}
