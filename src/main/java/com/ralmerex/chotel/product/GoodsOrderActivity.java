/*
 * Shows the user's product orders as five swipeable tabs, with a pager whose pages come from
 * OrderFragmentFactory by index and a TabLayout that mirrors the pager. The first tab shown comes
 * from the stored "order_type" value, which onDestroy removes, so a stored value applies to one
 * opening only.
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
import com.ralmerex.chotel.product.order.OrderFragmentFactory;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品订单
 *
 */
public class GoodsOrderActivity extends TitleBarActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private OrderFragmentFactory orderFragmentFactory;

    //大标题
    private List<String> titles;

    private int orderType = 0;  //订单类型
    private int tabIndex = 0;
    /**
     * The page count follows titles, so titles must be filled before this adapter is set. Each
     * page comes from the factory by position.
     */
    private class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return orderFragmentFactory.getFragment(position);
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

    @Override
    protected void initParams() {
        // Setting the layout here lets initData find the pager and tab views.
        setContentView(R.layout.aty_hotel_order);
    }

    @Override
    protected void initData() {
        //访问顶部各种订单页面集合
        titles = new ArrayList<>();
        // List order is the tab index that order_type selects: 0 全部, 1 待付款, 2 待发货, 3 待收货, 4 已完成; a
        // stored 2 opens 待发货.
        titles.add("全部");
        titles.add("待付款");
        titles.add("待发货");
        titles.add("待收货");
        titles.add("已完成");

        titleView.setText("商品订单");
        backButton.setVisibility(View.VISIBLE);
        //读取Shareprefederences文件里的order_type值
        orderType = UserPrefs.getInt("order_type", 0);

        viewPager = (ViewPager) findViewById(R.id.vpPurchar);
        viewPager.setAdapter(new OrderPagerAdapter(getSupportFragmentManager()));
        orderFragmentFactory = new OrderFragmentFactory();

        tabLayout = (TabLayout) findViewById(R.id.tl);

        // The pager is positioned first, so when the TabLayout is attached it highlights the
        // pager's current page.
        viewPager.setCurrentItem(orderType);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    protected void onDestroy() {
        // Removing the key means a later opening without a newly stored value starts on the 全部
        // tab.
        super.onDestroy();
        //清除订单取值标识
        UserPrefs.removeKey("order_type");
    }
}
