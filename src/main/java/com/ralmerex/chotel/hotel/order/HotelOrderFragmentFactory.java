/*
 * Creates the order-tab fragments on first request and caches them by position in a map, so each
 * position returns the same instance on every later call.
 */
package com.ralmerex.chotel.hotel.order;

import android.support.v4.app.Fragment;

import com.ralmerex.chotel.base.LoadPageFragment;

import java.util.HashMap;
import java.util.Map;

public class HotelOrderFragmentFactory {

    private Map<Integer, Fragment> fragments = new HashMap<>();

    /**
     * Positions 0 to 4 map to five fragment classes; any other position returns null and caches
     * nothing. The cast holds because only LoadPageFragment subclasses are ever put in the map.
     */
    public LoadPageFragment getFragment(int position) {

        LoadPageFragment fragment = (LoadPageFragment) fragments.get(position);
        if (fragment == null) {
            if (position == 0) {
                fragment = new HotelOrderAllFragment();
            } else if (position == 1) {
                fragment = new PaymentWaitHotelOrderFragment();
            } else if (position == 2) {
                fragment = new DeliverWaitHotelOrderFragment();

            } else if (position == 3) {
                fragment = new FinishedHotelOrderFragment();

            } else if (position == 4) {
                fragment = new HotelOrderListFragment();
            }
            if (fragment != null) {
                fragments.put(position, fragment);
            }
        }
        return fragment;
    }
}
