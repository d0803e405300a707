/*
 * Returns one cached placeholder fragment per tab position: 0 gives PlaceholderFragmentZero and 1
 * gives PlaceholderFragmentOne, the same instance on later calls. Other positions return null,
 * which is never cached.
 */
package com.ralmerex.chotel.product.tab;

import android.support.v4.app.Fragment;

import com.ralmerex.chotel.base.LoadPageFragment;

import java.util.HashMap;
import java.util.Map;

public class TabFragmentFactory {
    private Map<Integer, Fragment> fragmentCache = new HashMap<>();

    public LoadPageFragment getFragment(int position){
        LoadPageFragment fragment = (LoadPageFragment) fragmentCache.get(position);

        if (fragment == null) {
            if (position == 0) {
                fragment = new PlaceholderFragmentZero();
            } else if (position == 1) {
                fragment = new PlaceholderFragmentOne();
            }

            if (fragment != null) {
                fragmentCache.put(position, fragment);
            }
        }

        return fragment;
    }
}
