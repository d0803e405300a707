/*
 * Shows the user's coupons in two tabs, usable and unusable, each one a fragment from
 * FragmentFactory in a ViewPager that is linked to a TabLayout.
 */
package com.ralmerex.chotel.hotel;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.hotel.fragment.FragmentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券
 */
public class CouponSelectActivity extends TitleBarActivity {
    private FragmentFactory fragmentFactory;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> tabTitles;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_hotel_order);
    }

    @Override
    protected void initData() {
        // Must be filled before the adapter is set, because getCount and getPageTitle read this
        // list.
        tabTitles = new ArrayList<>();

        tabTitles.add("可用优惠券");
        tabTitles.add("不可用优惠券");
        titleView.setText("优惠券");
        backButton.setVisibility(View.VISIBLE);
        fragmentFactory = new FragmentFactory();
        viewPager = (ViewPager) findViewById(R.id.vpPurchar);
        viewPager.setAdapter(new CouponPagerAdapter(getSupportFragmentManager()));
        tabLayout = (TabLayout) findViewById(R.id.tl);
        // Called after setAdapter so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }


    private class CouponPagerAdapter extends FragmentPagerAdapter {
        public CouponPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is the usable tab and position 1 the unusable tab, matching the order of
            // tabTitles.
            return fragmentFactory.getFragment(position);
        }

        @Override
        public int getCount() {
            // The page count follows tabTitles, so adding a title also makes the factory get asked
            // for a fragment at the new position.
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return tabTitles.get(position);
        }
    }
}
