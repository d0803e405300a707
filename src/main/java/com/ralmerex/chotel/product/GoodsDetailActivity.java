/*
 * Shows a two-tab pager: TabFragmentFactory supplies each page by position, and the titles list
 * supplies the tab labels and the page count. The TabLayout is bound to the ViewPager, so tab taps
 * and swipes stay in step. initParams must set the layout before initData looks up views, and
 * initData fills titles and creates the factory before the adapter is asked for a page.
 */
package com.ralmerex.chotel.product;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.product.tab.TabFragmentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情界面
 */
public class GoodsDetailActivity extends TitleBarActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<String> titles;

    private TabFragmentFactory goodsPageFactory;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_goods_detail);
    }

    @Override
    protected void initData() {
        titles = new ArrayList<>();
        titles.add("商品");
        titles.add("详情");

        backButton.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.vpPurchar);
        viewPager.setAdapter(new GoodsDetailPagerAdapter(getSupportFragmentManager()));

        goodsPageFactory = new TabFragmentFactory();
        tabLayout = (TabLayout) findViewById(R.id.tl);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class GoodsDetailPagerAdapter extends FragmentPagerAdapter {
        public GoodsDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Hands the ViewPager's position straight to the factory, so positions 0 and 1 map to the
         * factory's first two fragments.
         */
        @Override
        public Fragment getItem(int position) {
            return goodsPageFactory.getFragment(position);
        }

        @Override
        public int getCount() {
            // The page count comes from titles, so a title added in initData also adds a page that
            // the factory is asked for.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
