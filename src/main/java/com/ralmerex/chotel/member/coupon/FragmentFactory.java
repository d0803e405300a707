/*
 * Creates the coupon tab fragments by position and caches them in a map, so each position yields
 * one instance for as long as the factory lives.
 */
package com.ralmerex.chotel.member.coupon;

import android.support.v4.app.Fragment;

import com.ralmerex.chotel.base.LoadPageFragment;

import java.util.HashMap;
import java.util.Map;

//fragment工厂
public class FragmentFactory {

    // key存储position, value存储Fragment
    private Map<Integer, Fragment> fragmentCache = new HashMap<>();

    public LoadPageFragment getFragment(int position) {
        LoadPageFragment fragment = (LoadPageFragment) fragmentCache.get(position);
        if (fragment == null) {
            // Position 0 gives AvailableCouponFragment, 1 gives UnusedCouponFragment, and any
            // other value, such as 2 or -1, gives CouponListFragment.
            if (position == 0) {
                fragment = new AvailableCouponFragment();
            } else if (position == 1) {
                fragment = new UnusedCouponFragment();
            } else {
                fragment = new CouponListFragment();
            }
            if (fragment != null)
                fragmentCache.put(position, fragment);
        }
        return fragment;
    }

}
