/*
 * Shows three coupon lists behind tabs. The titles list sets how many pages the pager has and what
 * their tabs say, and FragmentFactory supplies each page's fragment by position. titles must be
 * filled before the adapter is set, because setupWithViewPager reads getCount and getPageTitle
 * right away.
 */
package com.ralmerex.chotel.member;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.member.coupon.FragmentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券页面
 */
public class CouponActivity extends TitleBarActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FragmentFactory fragments;
    private List<String> titles;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_hotel_order);
    }

    @Override
    protected void initData() {
        titles = new ArrayList<>();
        titles.add("未使用");
        titles.add("已使用");
        titles.add("已过期");
        titleView.setText("优惠券");
        backButton.setVisibility(View.VISIBLE);
        //填加每个页面
        fragments = new FragmentFactory();
        viewPager = (ViewPager) findViewById(R.id.vpPurchar);
        viewPager.setAdapter(new CouponPagerAdapter(getSupportFragmentManager()));
        tabLayout = (TabLayout) findViewById(R.id.tl);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class CouponPagerAdapter extends FragmentPagerAdapter {
        public CouponPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to titles.size() - 1, which is 0, 1 and 2 here, and
            // FragmentFactory maps each one to a fragment.
            return fragments.getFragment(position);
        }

        @Override
        public int getCount() {
            // The page count follows titles, so adding a tab means adding a title and a fragment
            // for the matching position.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
