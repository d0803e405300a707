/*
 * Maps tab positions 0 to 4 to one order-list fragment each and caches it, so repeated calls for a
 * position return the same instance. Any other position returns null, which is never stored, so
 * such calls create nothing.
 */
package com.ralmerex.chotel.product.order;

import android.support.v4.app.Fragment;

import com.ralmerex.chotel.base.LoadPageFragment;

import java.util.HashMap;
import java.util.Map;

public class OrderFragmentFactory {

    private Map<Integer, Fragment> fragmentCache = new HashMap<>();

    public LoadPageFragment getFragment(int position){
        // The cast holds because every cached value is one of the LoadPageFragment subclasses
        // created below.
        LoadPageFragment fragment = (LoadPageFragment) fragmentCache.get(position);

        if (fragment == null) {
            if (position == 0) {
                fragment = new AllOrderFragment();
            } else if (position == 1) {
                fragment = new PendingPayOrderFragment();
            } else if (position == 2) {
                fragment = new WaitDeliverOrderFragment();
            } else if (position == 3) {
                fragment = new PendingReceiptOrderFragment();
            } else if (position == 4) {
                fragment = new FinishedOrderFragment();
            }

            if (fragment != null) {
                fragmentCache.put(position, fragment);
            }
        }

        return fragment;
    }
}
