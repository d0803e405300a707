/*
 * Shows hotel orders in five tabs (all, awaiting payment, pending, accepted, completed). Each page
 * is supplied by HotelOrderFragmentFactory through a ViewPager linked to a TabLayout. The starting
 * tab comes from the stored "order_type" preference. That preference is removed when the screen is
 * destroyed, so later openings start on the first tab unless it is set again.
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
import com.ralmerex.chotel.hotel.order.HotelOrderFragmentFactory;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class HotelOrderActivity extends TitleBarActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<String> titles;
    private HotelOrderFragmentFactory fragmentFactory;
    private int selectedTab;
    private int orderType;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_hotel_order);
    }

    @Override
    protected void initData() {
        titles = new ArrayList<>();
        titles.add("全部");
        titles.add("待付款");
        titles.add("待处理");
        titles.add("已接单");
        titles.add("已成交");
        //顶部设置
        titleView.setText("酒店订单");
        backButton.setVisibility(View.VISIBLE);
        // Default 0 selects the 全部 tab; the value is used directly as a page index into the five
        // titles.
        orderType = UserPrefs.getInt("order_type", 0);

        viewPager = (ViewPager) findViewById(R.id.vpPurchar);
        viewPager.setAdapter(new OrderPagerAdapter(getSupportFragmentManager()));
        fragmentFactory = new HotelOrderFragmentFactory();
        tabLayout = (TabLayout) findViewById(R.id.tl);
        //加载指定的Tab页面
        viewPager.setCurrentItem(orderType);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserPrefs.removeKey("order_type");
    }

    /**
     * The page count and titles come from titles, and each position's fragment from
     * fragmentFactory, so both must be assigned before the pager creates pages.
     */
    private class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentFactory.getFragment(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
