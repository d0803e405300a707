/*
 * Stand-in for JPush's alias-and-tags callback (TagAliasCallback), under the short name that
 * MainActivity uses. JPush is a push service that no registry serves for Android.
 */
package cn.a.b.b;

import java.util.Set;

public interface k {
    /** The result of setting an alias and tags: 0 on success, else an error code. */
    void a(int responseCode, String alias, Set<String> tags);
}
