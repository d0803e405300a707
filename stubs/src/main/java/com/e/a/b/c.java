// Stand-in for the list-adapter library's load-more listener (com.e.a.b.c), which no registry serves.
package com.e.a.b;

public interface c {
    /** The list wants its next page; isReload is true when the user taps the failed footer to retry. */
    void a(boolean isReload);
}
