/*
 * Shows a two-level product category browser: a list of parent categories beside a grid of the
 * selected parent's children, both filled from one authenticated HTTP request. loadData and
 * onRefresh both check the network and then call requestCategories, but loadData drives the page's
 * loading and error states while onRefresh only stops the pull-to-refresh spinner. A successful
 * response replaces categories, resets selectedPosition, redraws both views and caches the list in
 * UserPrefs. The click listeners read the shared selectedPosition and cateId fields to build the
 * extras for GoodsList2Activity, so they depend on categories having been loaded first.
 */
package com.ralmerex.chotel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.CategoryAdapter;
import com.ralmerex.chotel.adapter.CategoryTabAdapter;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.Category;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.GoodsList2Activity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private VpSwipeRefreshLayout swipeLayout;
    private ListView parentList;
    private ScrollView cateScroll;
    private TextView cateText;
    private CategoryTabAdapter parentAdapter;
    private CategoryAdapter childAdapter;
    private List<Category> categories;
    private PopupWindow popupWindow;
    private ImageView cateIcon;

    /**
     * Index into categories of the parent whose children fill the grid; child clicks and the
     * header click both read it.
     */
    private int selectedPosition;
    /**
     * Id of the selected parent, sent by the header click as both pCateId and cate_id; 0 adds the
     * is_best flag.
     */
    private int cateId;
    private int itemWidth;
    private boolean pending;
    private int pendingPosition;

    private final String kfIdFirst = "YOUR_KEFU_ID_1";
    private final String kfIdSecond = "YOUR_KEFU_ID_2";
    private final String kfIdThird = "YOUR_KEFU_ID_3";
    /**
     * Id of the parent category whose children are cached separately under the "children" key
     * after each successful load.
     */
    private final int childrenCateId = 2;

    // 子分类需要展开下一级列表的分类id
    private final int specialCateIdA = 8;
    private final int specialCateIdB = 9;

    @Override
    protected View getContentView() {
        // initViews must run here because every listener and adapter field used by the callbacks
        // is assigned there.
        View view = CommonUtils.inflateLayout(R.layout.fragment_category);

        initViews(view);

        return view;
    }

    /**
     * The grid view is kept only as a local; it is reached later through childAdapter and
     * childClickListener.
     */
    protected void initViews(View contentView) {
        swipeLayout = (VpSwipeRefreshLayout) contentView.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        parentList = (ListView) contentView.findViewById(R.id.parentList);

        cateScroll = (ScrollView) contentView.findViewById(R.id.slCate);
        GridView childrenList = (GridView) contentView.findViewById(R.id.childrenList);

        cateText = (TextView) contentView.findViewById(R.id.tvCate);
        cateText.setOnClickListener(this);

        parentAdapter = new CategoryTabAdapter(getActivity());
        parentList.setAdapter(parentAdapter);
        parentList.setOnItemClickListener(parentClickListener);

        childAdapter = new CategoryAdapter(getActivity());
        childrenList.setOnItemClickListener(childClickListener);
        childrenList.setAdapter(childAdapter);

    }

    /**
     * The header text and the parent highlight always use the first category, while the grid uses
     * selectedPosition; they match because requestCategories resets selectedPosition to 0 before
     * calling this. A null or empty list leaves every view unchanged.
     */
    private void showCategories() {
        if (categories != null && categories.size() > 0) {
            cateText.setText("进入" + categories.get(0).getCateName() + "频道  >");
            // With a single parent the side list is hidden, leaving only that parent's grid.
            if (categories.size() == 1) {
                parentList.setVisibility(View.GONE);
            }
            parentAdapter.setCategories(categories, categories.get(0).getCateId());
            childAdapter.setCategories(categories.get(selectedPosition).getChildren());
        }
    }

    @Override
    protected void loadData() {
        // The loading state is shown first; the network check or the request callbacks later
        // replace it with the error or content state.
        showLoading();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
       requestCategories();
    }

    private void requestCategories(){
        // The two-listener StringRequest constructor sends a GET; Volley delivers both callbacks
        // on the main thread, so they can touch views directly.
        StringRequest categoryRequest = new StringRequest("https://shopapi.example/api/product/getcategory", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CommonUtils.logMessage(">>>成功...." +response);
                // Spinner and loading state end before parsing, so a server-side failure message
                // still leaves the page in its content state; only an empty body switches to the
                // error state.
                swipeLayout.setRefreshing(false);
                showContent();

                if (!TextUtils.isEmpty(response)) {
                    ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                    if (resultData.isSuccess()) {
                        Gson gson = new Gson();
                        // An empty or unparseable list keeps the categories that the tabs and grid
                        // still show.
                        List<Category> parsed = JsonParser.parseCategoryList(resultData.getData());
                        if (parsed != null && parsed.size() > 0) {
                            categories = parsed;
                            // Reset before showCategories, which reads the child list at
                            // selectedPosition. After a refresh, an old index could point past the
                            // end of a shorter list.
                            selectedPosition = 0;

                            showCategories();
                            // The cached JSON is written only after a non-empty parse, so a failed
                            // response never overwrites an earlier cache.
                            UserPrefs.putString("categories", gson.toJson(categories));
                            CommonUtils.logMessage(">>>" + gson.toJson(categories));
                            // Only the day of the month (1 to 31) is stored, not a full date.
                            UserPrefs.putInt("categories_time", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));//缓存时间
                            List<Category> childCategories = null;
                            // Linear search for the first parent whose id equals childrenCateId;
                            // if none matches, the "children" key is left as it was.
                            for (int i = 0; i < categories.size(); i++) {

                                CommonUtils.logMessage(">>>"+categories.get(i).getCateName()+","+categories.get(i).getCateId());
                                if (categories.get(i).getCateId() == childrenCateId) {
                                    childCategories = categories.get(i).getChildren();
                                    break;
                                }
                            }
                            if (childCategories != null) {
                                UserPrefs.putString("children", gson.toJson(childCategories));
                            }
                            CommonUtils.logMessage("返回：" + categories.size());
                            // Keeps cateId in step with selectedPosition 0, so the header click
                            // targets the first parent after a reload.
                            cateId = categories.get(0).getCateId();
                        } else {
                            CommonUtils.showToast(R.string.data_fail);
                        }
                    } else {
                        // The server's own message is shown and the previously displayed
                        // categories stay.
                        CommonUtils.showToast(resultData.getMessage());
                    }
                } else {
                    showError();
                    CommonUtils.showToast(R.string.data_fail);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                swipeLayout.setRefreshing(false);
                showError();
                // Only an HTTP 401 triggers a token refresh; the category request itself is not
                // retried here.
                if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(context);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "Bearer "+UserPrefs.getAccessToken());
                return map;
            }
        };

        MyApplication.getApp().addToRequestQueue(categoryRequest);
    }

    private AdapterView.OnItemClickListener parentClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The grid scroll is reset even when the tapped parent is already selected; the early
            // return then skips rebinding the same data.
            cateScroll.smoothScrollTo(0, 0);
            if (selectedPosition == position) {
                return;
            }
            // selectedPosition and cateId change together so later child and header clicks target
            // the newly tapped parent.
            selectedPosition = position;
            cateId = categories.get(position).getCateId();
            parentAdapter.setCategories(categories, categories.get(position).getCateId());
            childAdapter.setCategories(categories.get(position).getChildren());
            childAdapter.notifyDataSetChanged();
            cateText.setText("进入" + categories.get(position).getCateName() + "频道  >");

        }
    };

    private AdapterView.OnItemClickListener childClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Extras carry the tapped child index, the selected parent's id and the tapped child's
            // id.
            Intent intent = new Intent(getActivity(), GoodsList2Activity.class);
            intent.putExtra("position", position);//点击位置
            intent.putExtra("pCateId",categories.get(selectedPosition).getCateId());
            intent.putExtra("cate_id", categories.get(selectedPosition).getChildren().get(position).getCateId());//cateId
            // Uses the selected parent's id: any child under a parent whose id is 0 also gets
            // is_best set to 1.
            if (cateId == 0) {
                intent.putExtra("is_best", 1);
            }
            Bundle bundle = new Bundle();
            // For child ids 8 and 9 the child's own sub-list is passed and position is overwritten
            // with 0; for any other child the sibling list is passed with the tapped index. Either
            // cast requires the runtime list object to be an ArrayList.
            if (categories.get(selectedPosition).getChildren().get(position).getCateId() == specialCateIdB ||
                    categories.get(selectedPosition).getChildren().get(position).getCateId() == specialCateIdA) {
                intent.putExtra("position", 0);
                bundle.putParcelableArrayList("children", (ArrayList<Category>) categories.get(selectedPosition).getChildren().get(position).getChildren());

            } else {
                bundle.putParcelableArrayList("children", (ArrayList<Category>) categories.get(selectedPosition).getChildren());
            }

            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    public void onRefresh() {
           // Unlike loadData, a refresh never shows the loading or error page; without a network
           // it only stops the spinner.
           if (!CommonUtils.isNetworkConnected()) {
               CommonUtils.showToast(R.string.not_network);
               swipeLayout.setRefreshing(false);
               return;
           }
           requestCategories();
    }


    @Override
    public void onClick(View v) {
        // Only the header text is registered with this listener.
        switch (v.getId()) {
            case R.id.tvCate:

                CommonUtils.logMessage("cateId>>>"+cateId);
                // Opens the goods list for the whole selected parent: position -1 and the same id
                // as both pCateId and cate_id, with all its children in the bundle. It reads
                // categories directly, so it relies on a completed load.
                final Intent intent = new Intent(context, GoodsList2Activity.class);
                intent.putExtra("position", -1);
                intent.putExtra("pCateId",cateId);
                intent.putExtra("cate_id", cateId);
                if (cateId == 0) {
                    intent.putExtra("is_best", 1);
                }

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("children", (ArrayList<Category>) categories.get(selectedPosition).getChildren());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    private void showMessage(String info) {
    }


    @Override
    public void onPause() {
        super.onPause();
    }
}
