/*
 * Stand-in for JPush's alias-and-tags callback, which MainActivity implements. JPush is a push
 * service that no registry serves for Android.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    /** The result of setting an alias and tags: 0 on success, else an error code. */
    void gotResult(int responseCode, String alias, Set<String> tags);
}
