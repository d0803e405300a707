/*
 * Creates and caches the two coupon pages by tab position: 0 gives CouponSelectFragment and 1
 * gives CouponListFragment, each made once per factory and then reused.
 */
package com.ralmerex.chotel.hotel.fragment;

import android.support.v4.app.Fragment;

import com.ralmerex.chotel.base.LoadPageFragment;

import java.util.HashMap;
import java.util.Map;

public class FragmentFactory {
	
	/** 储存已创建的Fragment **/
	private Map<Integer,Fragment> fragments = new HashMap<Integer, Fragment>();
	
	public FragmentFactory() {

	}

	public LoadPageFragment getFragment(int position) {

		// Each factory holds its own map, so two factories create separate fragments for the same
		// position.
		LoadPageFragment fragment = (LoadPageFragment)fragments.get(position);
		if (fragment == null) {
			if (position == 0) {
				fragment = new CouponSelectFragment();
			} else if (position == 1) {
				fragment = new CouponListFragment();
			}
			// Any other position returns null, and nothing is cached for it.
			if(fragment != null)
			fragments.put(position, fragment);
		}

		return fragment;
	}
}
