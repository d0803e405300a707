/*
 * Shows a paged, pull-to-refresh list of goods for one category or search keyword, with a category
 * drop-down, a sort drop-down and a right-side filter drawer for attribute values, price range and
 * length range. loadIntentData sets the starting state from the launching intent. Every later
 * category, sort, filter or search change goes through reloadGoods, and every list fetch goes
 * through requestGoods, which builds its query from shared fields such as cateId, searchText,
 * orderMethod, sortField, attrsParam and the price and length strings. Filter attributes are kept
 * per category in allAttrs, loaded either from a UserPrefs cache or by requestCategoryAttrs, and
 * are edited on a copy that is written back only when the drawer's OK button is pressed. The
 * filter drawer and the attribute request exist only when the intent carries a parent category id
 * other than -1.
 */
package com.ralmerex.chotel.product;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.CategoryTabAdapter;
import com.ralmerex.chotel.adapter.GoodsAdapter;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.RequestParams;
import com.ralmerex.chotel.util.ScreenInfo;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.GoodsData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.Attr;
import com.ralmerex.chotel.model.AttrValue;
import com.ralmerex.chotel.model.Category;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.adapter.AttrAdapter;
import com.ralmerex.chotel.product.adapter.AttrValueAdapter;
import com.ralmerex.chotel.product.adapter.SelectedItemAdapter;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;
import com.zxing.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own pull-to-refresh listener and as the click listener for the search bar, scan
 * button and the category, sort and filter headers.
 */
public class GoodsList2Activity extends TitleBarActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private DrawerLayout drawerLayout;
	private LinearLayout rightLayout;
	private LinearLayout topLayout;

	private LinearLayout searchLayout;
	private TextView searchTextView;

	private LinearLayout orderByLayout;
	private TextView orderByText;
	private ImageView orderByIcon;

	private LinearLayout filterLayout;
	private TextView filterText;

	private LinearLayout cateLayout;
	private TextView cateText;
	private ImageView cateIcon;

	@SuppressWarnings("FieldCanBeLocal")
	private VpSwipeRefreshLayout swipeLayout;
	private RecyclerView recyclerView;

	private GoodsAdapter goodsAdapter;
	private List<Goods> goodsList;

	private String spareName;
	private String searchText;// 搜索关键词

	/**
	 * Page number before the latest paging change. requestGoods copies it back into pageIndex when
	 * a request fails or a load-more page is empty, so the next load-more asks for the same page
	 * again.
	 */
	private int lastPageIndex;
	private int pageIndex = 1;
	/**
	 * Rows asked for per page. A page that returns fewer rows than this counts as the last page
	 * and ends load-more.
	 */
	private int pageSize = 20;

	private final int modeRefresh = -1;// 刷新模式
	private final int modeLoadMore = -2;// 加载更多模式
	/**
	 * Tells whether the request in flight is a refresh (modeRefresh) or a load-more
	 * (modeLoadMore). onResponse reads it to decide whether the rows replace the list or are
	 * appended to it.
	 */
	private int loadMode;

	private int cateId;// 分类Id
	/**
	 * Taken from the "pCateId" extra, with -1 as the default. At -1 the filter header is hidden,
	 * no drawer is built, no attributes are loaded and the "attrs" parameter is never sent.
	 */
	private int parentCateId;
	private int initialCateId;
	/** 浮动选择框 **/
	/**
	 * 排序
	 **/
	private String orderMethod;// 排序规则
	private String sortField;// 排序字段，可以是：saleprice（零售价）,last_modify（上架时间）
	private PopupWindow orderPopup;
	private PopupWindow categoryPopup;
	private SelectedItemAdapter orderAdapter;
	private SelectedItemAdapter categoryAdapter;
	/**
	 * 筛选
	 **/
	private PopupWindow filterPopup;
	private AttrAdapter attrAdapter;

	/**
	 * Attributes of the current category, with the selection flags that were last applied. Cleared
	 * whenever another category is picked in filter mode.
	 */
	private List<Attr> allAttrs = new ArrayList<>();
	/**
	 * Working copy rebuilt from allAttrs each time the drawer opens. Toggles in the drawer change
	 * only this copy until OK is pressed.
	 */
	private List<Attr> selectedAttrs = new ArrayList<>();
	private String minPrice;
	private String maxPrice;
	private String spPrice;
	private String spareValue;
	private int spareInt;
	private int spareIndex;
	private String spareText;
	/**
	 * Comma-joined "attr_id-attrval_id" pairs that were last applied, rebuilt on OK. The length
	 * range is never stored here; requestGoods appends it per request.
	 */
	private String attrsParam = "";
	/**
	 * appliedAttrIds holds the ids used in requests, and pendingAttrIds holds the ids being
	 * toggled in the open drawer. OK copies pending into applied, and opening the drawer copies
	 * applied back into pending.
	 */
	private List<String> appliedAttrIds = new ArrayList<>();
	private List<String> pendingAttrIds = new ArrayList<>();

	private ScreenInfo screenUtil;

	/**
	 * Set to true by the category listener and never reset in this class. From then on, each
	 * attribute load also reloads the goods list.
	 */
	private boolean cateChanged = false;// 分类是否改变
	private boolean firstLoad = true;// 筛选属性是否第一次加载

	private final int defaultPageSize = 10;

	private final int searchRequestCode = 1;
	private final int scanRequestCode = 2;
	/**
	 * Result code that SearchActivity must return for its keyword to be used.
	 */
	private final int searchResultCode = 1;

	private View listHeaderView;

	/**
	 * Index of the highlighted row in the category popup. It is shifted by one when an "all" entry
	 * is put at the head of categories.
	 */
	private int catePosition;
	private List<Category> categories;

	private ListView parentList;
	private ListView childList;
	private CategoryTabAdapter parentAdapter;
	private int selectedParent;
	private int selectedOrder;

	private View emptyView;

	private ListView childrenList;

	/**
	 * Edit fields inside the filter drawer header. They are assigned only in initFilterDrawer, so
	 * they stay null when parentCateId is -1.
	 */
	EditText minLengthEdit;
	EditText maxLengthEdit;
	EditText minPriceEdit;
	EditText maxPriceEdit;

	String minLength;
	String maxLength;
	/**
	 * Attribute id used for the length range in "attrs". It is found by name when the drawer opens
	 * and stays 0 until then.
	 */
	int lengthAttrId;
	LinearLayout lengthLayout;

	@Override
	protected void initParams() {
		// Only sets the layout; views are looked up and wired in initData.
		setContentView(R.layout.aty_goods_list_2);
	}

	/**
	 * Looks up the views and wires the header and title-bar click listeners. It then sets up the
	 * RecyclerView with a divider, the GoodsAdapter and its loading, failed and end footers, and
	 * finally hands over to loadIntentData, which starts the first fetch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void initData() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		rightLayout = (LinearLayout) findViewById(R.id.llRight);

		searchLayout = (LinearLayout) findViewById(R.id.llSearch);
		searchLayout.setOnClickListener(this);

		systemButton.setVisibility(View.VISIBLE);
		systemButton.setOnClickListener(this);

		searchTextView = (TextView) findViewById(R.id.tvSearch);

		orderByLayout = (LinearLayout) findViewById(R.id.llOrderby);
		orderByText = (TextView) findViewById(R.id.tvOrderby);
		orderByIcon = (ImageView) findViewById(R.id.ivOrderby);

		filterLayout = (LinearLayout) findViewById(R.id.llShuaixuan);
		filterText = (TextView) findViewById(R.id.tvShuaixuan);

		cateLayout = (LinearLayout) findViewById(R.id.llCate);
		cateText = (TextView) findViewById(R.id.tvCate);
		cateIcon = (ImageView) findViewById(R.id.ivCate);

		topLayout = (LinearLayout) findViewById(R.id.llTop);
		topLayout.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		orderByLayout.setOnClickListener(this);
		filterLayout.setOnClickListener(this);
		cateLayout.setOnClickListener(this);

		swipeLayout = (VpSwipeRefreshLayout) findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		itemDecoration.setDrawable(ContextCompat.getDrawable(activity, R.drawable.custom_divider));
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.scrollToPosition(0);

		// Inflated against the list's parent with attachToRoot false, so it gets the right layout
		// params without being added. It is shown through setEmptyView when a refresh returns no
		// rows.
		emptyView = LayoutInflater.from(activity).inflate(R.layout.goods_empty,
				(ViewGroup) recyclerView.getParent(), false);

		goodsAdapter = new GoodsAdapter(activity, null, true);

		goodsAdapter.setLoadingView(R.layout.load_loading_layout);
		goodsAdapter.setLoadFailedView(R.layout.load_failed_layout);
		goodsAdapter.setLoadEndView(R.layout.load_end_layout);

		LinearLayoutManager manager = new LinearLayoutManager(activity);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(manager);

		goodsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(boolean isReload) {
				CommonUtils.logMessage(">>>加载更多");
				// When offline, the footer is marked failed without moving pageIndex, so a retry
				// asks for the same page.
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					goodsAdapter.loadFailed();
					return;
				}

				// Saves the current page for rollback before moving on. For example, with page 2
				// loaded this requests page 3 and keeps 2 in lastPageIndex.
				lastPageIndex = pageIndex;
				pageIndex++;
				loadMode = modeLoadMore;
				requestGoods();
			}
		});

		goodsAdapter.setOnItemClickListener(new OnItemClickListener<Goods>() {

			@Override
			public void onItemClick(ViewHolder holder, Goods goods, int position) {
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					return;
				}

				// The detail screen receives only the goods id. Taps are ignored while offline.
				Intent intent = new Intent(activity, GoodsInfoActivity.class);
				intent.putExtra("goodsId", goods.getGoodsId());
				startActivity(intent);
			}
		});

		recyclerView.setAdapter(goodsAdapter);

		loadIntentData();
	}

	/**
	 * Reads the keyword, category id, preselected position, category list and parent id from the
	 * intent. With "pCateId" 7 and "position" 2, an entry with id 7 and the name "全部分类" is put at
	 * index 0 and catePosition becomes 3, which still points at the same child. With no position
	 * and no parent, -1 is clamped to 0.
	 */
	@SuppressWarnings({"Contract", "UnusedAssignment"})
	private void loadIntentData() {
		searchText = getIntent().getStringExtra("strSearch");// 搜索关键词
		if (!TextUtils.isEmpty(searchText)) {
			searchTextView.setText(searchText);
		}
		cateId = getIntent().getIntExtra("cate_id", 0);// 分类Id
		initialCateId = cateId;

		catePosition = getIntent().getIntExtra("position", -1);// 默认选择的分类
		categories = getIntent().getParcelableArrayListExtra("children");// 分类列表
		parentCateId = getIntent().getIntExtra("pCateId", -1);// 父级分类Id
		CommonUtils.logMessage("pCateId>>>" + parentCateId);
		if (-1 == parentCateId)
			filterLayout.setVisibility(View.GONE);

		// A missing list is replaced by an empty one, so the size checks and popup setup below can
		// run.
		if (categories == null) {
			categories = new ArrayList<>();
		}
		// 一级分类
		if (parentCateId != -1) {
			Category subCategory = new Category();
			subCategory.setCateId(parentCateId);
			subCategory.setCateName("全部分类");
			categories.add(0, subCategory);
			catePosition++;
		}
		if (catePosition < 0) {
			catePosition = 0;
		}
		CommonUtils.logMessage("catePosition>>>" + catePosition);
		// A list with one entry forces position 0. For example, intent position 1 with only the
		// inserted parent entry would otherwise point past the end.
		if (categories.size() == 1) {
			catePosition = 0;
		}

		// 设置分类名称
		if (categories.size() > 0) {
			cateText.setText(categories.get(catePosition).getCateName());
		}

		// 屏幕信息
		screenUtil = new ScreenInfo(this);

		// Must run after categories, catePosition and screenUtil are set, because the category
		// popup reads all three.
		initPopups();

		// Attributes are requested only in filter mode. The goods request below starts right
		// after, without waiting for them.
		if ((cateChanged || firstLoad) && parentCateId != -1) {
			loadCategoryAttrs();

			firstLoad = false;
		}

		swipeLayout.setRefreshing(true);
		requestGoods();
	}

	/**
	 * 获取ListView当前的高度
	 **/
	public int measureListViewHeight(ListView listView) {
		// Sums each row's height, measured with no size limit, then adds a divider between each
		// pair of rows. For example, 3 rows of 48px with 1px dividers give 144 + 2 = 146. An
		// adapter that is not set gives 0.
		int totalHeight = 0;
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}
		totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

		return totalHeight;
	}

	/**
	 * 切换筛选抽屉
	 **/
	private void toggleDrawer() {
		if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.openDrawer(Gravity.RIGHT);
		} else {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always returns false, so the event is never reported as handled from here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
		}

		return false;
	}

	/**
	 * 关闭Activity
	 **/
	private void closeActivity() {
		// Finishes through the app-wide activity stack, then plays a slide-out exit animation with
		// no enter animation.
		ActivityStack.getInstance().finishActivity(this);
		overridePendingTransition(0, R.anim.base_slide_right_out);
	}

	/**
	 * 下拉刷新
	 **/
	@Override
	public void onRefresh() {
		// When offline, the spinner started by the gesture is stopped at once and nothing is
		// requested.
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			swipeLayout.setRefreshing(false);
			return;
		}

		// Unlike reloadGoods, this does not reset the adapter's load-more footer state.
		lastPageIndex = pageIndex;
		pageIndex = 1;
		loadMode = modeRefresh;
		requestGoods();
	}

	/**
	 * 加载分类条件
	 **/
	private void loadCategoryAttrs() {
		// The cache holds one string per category under "cateId_" plus the id. Freshness is
		// measured in minutes of the month: day 5 at 10:30 gives 5*1440 + 10*60 + 30 = 7830. The
		// cache is used when the stored "month" equals the current month and the difference from
		// the stored "currenttime" is at most "catecacheexpired". All three values are read from
		// UserPrefs with a default of 0.
		if (TextUtils.isEmpty(UserPrefs.getString("cateId_" + cateId))) {
			// 缓存没有数据，请求新数据
			requestCategoryAttrs(cateId);
		} else {
			// 缓存里面有数据
			Calendar cal = Calendar.getInstance();
			int nowMonth = cal.get(Calendar.MONTH);// 今月
			int nowDay = cal.get(Calendar.DATE);// 今日
			int nowHour = cal.get(Calendar.HOUR_OF_DAY);// 现在时间的小时数
			int nowMinute = cal.get(Calendar.MINUTE);// 现在的分钟数
			int nowTotalMinute = nowDay * 24 * 60 + nowHour * 60 + nowMinute;

			// 判断是否在一个月之内，是否超出缓存时间
			if ((nowMonth == UserPrefs.getInt("month", 0))
					&& (((nowTotalMinute) - UserPrefs.getInt("currenttime", 0)) <= UserPrefs
					.getInt("catecacheexpired", 0))) {
				// 加载缓存数据
				List<Attr> attrs = JsonParser.parseAttrList(UserPrefs
						.getString("cateId_" + cateId));
				if (attrs != null && attrs.size() > 0) {
					allAttrs.addAll(attrs);
				}

				// The adapter is refreshed even when the cached string parses to nothing.
				attrAdapter.setAttrs(allAttrs);

				// The category listener has already reset pageIndex, so this restarts the list
				// from page 1 for the new category.
				if (cateChanged) {
					loadMode = modeRefresh;
					swipeLayout.setRefreshing(true);
					goodsAdapter.resetLoadMore();
					requestGoods();
				}
			} else {
				// A cache entry from another month, or an older one, is fetched again.
				requestCategoryAttrs(cateId);
			}
		}
	}

	/**
	 * Shared by the sort, filter, search and category changes. It clears the end or failed footer
	 * state, keeps the old page for rollback, asks for page 1 in refresh mode and shows the
	 * spinner.
	 */
	private void reloadGoods() {
		goodsAdapter.resetLoadMore();

		lastPageIndex = pageIndex;
		pageIndex = 1;
		loadMode = modeRefresh;

		swipeLayout.setRefreshing(true);

		requestGoods();
	}

	/**
	 * 获取列表
	 **/
	private void requestGoods() {
		// Query keys are added only for values that are set. Page, size and category are always
		// sent, with numbers turned into strings by concatenation.
		RequestParams params = new RequestParams();

		params.put("pageIndex", "" + pageIndex);
		params.put("pageSize", "" + pageSize);
		params.put("categoryId", "" + cateId);

		if (!TextUtils.isEmpty(searchText)) {
			params.put("searchContent", searchText);
		}

		if (!TextUtils.isEmpty(orderMethod)) {
			params.put("orderMethod", orderMethod);
		}

		if (!TextUtils.isEmpty(sortField)) {
			params.put("sortField", sortField);
		}

		// 本次请求的属性参数：长度条件只拼在这里，不写回字段，翻页和刷新时才不会重复
		String attrsParam = this.attrsParam;
		// Applied attribute ids plus the length range. For example, "12-40,15-51" with
		// lengthAttrId 9 and minLength "100" but no maxLength sends "12-40,15-51,9-0-100-0"; an
		// empty side of the range is sent as 0.
		if ((!TextUtils.isEmpty(attrsParam)) && (parentCateId != -1)) {
			// 属性参数，格式为：attr_id-attrval_id,attr_id-0-最小值-最大值
			if (!TextUtils.isEmpty(minLength) && (!TextUtils.isEmpty(maxLength))) {
				attrsParam += "," + lengthAttrId + "-0-" + minLength + "-" + maxLength;
			} else if (!TextUtils.isEmpty(minLength)) {
				attrsParam += "," + lengthAttrId + "-0-" + minLength + "-0";
			} else if (!TextUtils.isEmpty(maxLength)) {
				attrsParam += "," + lengthAttrId + "-0-0-" + maxLength;
			}
			params.put("attrs", attrsParam);

		} else {
			// With no attribute values applied, the length range alone forms "attrs", and it is
			// still sent only in filter mode.
			if (!TextUtils.isEmpty(minLength) && (!TextUtils.isEmpty(maxLength))) {
				attrsParam = lengthAttrId + "-0-" + minLength + "-" + maxLength;
			} else if (!TextUtils.isEmpty(minLength)) {
				attrsParam = lengthAttrId + "-0-" + minLength + "-0";
			} else if (!TextUtils.isEmpty(maxLength)) {
				attrsParam = lengthAttrId + "-0-0-" + maxLength;
			} else {
				attrsParam = "";
			}

			if ((!TextUtils.isEmpty(attrsParam)) && (parentCateId != -1)) {
				params.put("attrs", attrsParam);
			}
		}

		// Prices are sent exactly as typed, under the keys PriceMin and PriceMax.
		if (!TextUtils.isEmpty(minPrice)) {
			params.put("PriceMin", minPrice);
		}

		if (!TextUtils.isEmpty(maxPrice)) {
			params.put("PriceMax", maxPrice);
		}

		CommonUtils.logMessage(">>>" + params.toString());
		CommonUtils.logMessage("pCateId>>>" + parentCateId);
		// GET request whose query string is params.toString(). The bearer header is added in
		// getHeaders below.
		StringRequest request = new StringRequest(Request.Method.GET,
				"https://shop-api.example/api/product/getlist?" + params.toString(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						// The pull-to-refresh spinner is stopped on any response, whether it
						// succeeded or not.
						swipeLayout.setRefreshing(false);

						if (!TextUtils.isEmpty(result)) {
							CommonUtils.logMessage("返回结果：" + result);

							ResultData rd = JsonParser.fromJson(result,
									ResultData.class);
							if (rd.isSuccess()) {
								GoodsData goodsData = JsonParser.fromJson(rd.getData(),
										GoodsData.class);

								// Missing data is treated as "no goods": the adapter is given the
								// current goodsList field again and the empty view is shown.
								if (goodsData == null) {
									goodsAdapter.setNewData(goodsList);
									goodsAdapter.setEmptyView(emptyView);
									CommonUtils.showToast("没有相关商品");
									return;
								}

								List<Goods> resultGoodsList = goodsData.getRows();
								// An empty load-more page ends paging and rolls back the page. For
								// example, with pages 1 to 3 loaded, an empty page 4 sets
								// pageIndex back to 3.
								if (loadMode == modeLoadMore) {
									// 加载更多
									if ((resultGoodsList == null)
											|| (resultGoodsList.size() == 0)) {
										goodsAdapter.loadEnd();
										pageIndex = lastPageIndex;
										CommonUtils.showToast("已经加载完全部商品");
									} else {
										goodsAdapter.setLoadMoreData(resultGoodsList);
										// A short page is appended and then ends paging. For
										// example, 7 rows against a pageSize of 20.
										if (resultGoodsList.size() < pageSize) {
											CommonUtils.showToast("已经加载完全部商品");
											goodsAdapter.loadEnd();
										}
									}
								} else {
									// In refresh mode the rows replace goodsList, and the list
									// scrolls to the top before the new data is shown.
									goodsList = resultGoodsList;
									if ((goodsList == null)
											|| (goodsList.size() == 0)) {
										goodsAdapter.setNewData(goodsList);
										goodsAdapter.setEmptyView(emptyView);
										CommonUtils.showToast("没有相关商品");
										return;
									}

									recyclerView.scrollToPosition(0);
									goodsAdapter.setNewData(goodsList);
									if (goodsList.size() < pageSize) {
										goodsAdapter.loadEnd();
									}
								}
							} else {
								// An unsuccessful result rolls back only a load-more. A refresh
								// keeps page 1 and the rows already on screen.
								if (loadMode == modeLoadMore) {
									pageIndex = lastPageIndex;
									goodsAdapter.loadFailed();
								}
							}
						} else {
							// An empty body rolls back the page and marks the footer failed in
							// either mode.
							pageIndex = lastPageIndex;
							goodsAdapter.loadFailed();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On an error the page is always rolled back. Only a load-more marks the footer
				// failed; a refresh just stops the spinner. A 401 starts a token refresh with no
				// toast, and the list is not re-requested here.
				pageIndex = lastPageIndex;
				if (loadMode == modeLoadMore) {
					goodsAdapter.loadFailed();
				} else {
					swipeLayout.setRefreshing(false);
				}

				if (error == null) {
					CommonUtils.showToast(R.string.data_fail);
				} else if (error.networkResponse == null) {
					CommonUtils.showToast(R.string.not_network);
				} else if (error.networkResponse.statusCode == 401) {
					TokenRefresher.refreshToken(activity);
				} else {
					CommonUtils.showToast(R.string.data_fail);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// 添加请求头
				Map<String, String> headers = new HashMap<>();
				// The token is read when Volley asks for the headers, so it is the value current
				// at send time.
				headers.put("Authorization",
						"Bearer " + UserPrefs.getAccessToken());
				return headers;
			}
		};

		MyApplication.getApp().addToRequestQueue(request);
	}

	/**
	 * 获取分类筛选项属性
	 **/
	private void requestCategoryAttrs(final int cateId) {
		// When offline it returns without any message, so neither the attributes nor the goods
		// reload after a category change.
		if (!CommonUtils.isNetworkConnected()) {
			return;
		}

		StringRequest request = new StringRequest(Request.Method.GET,
				"https://shop-api.example/api/product/getcategoryattr?cateId=" + cateId,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// Dismisses any progress dialog before looking at the result, so it also
						// runs for empty or failed results.
						ProgressHelper.dismissProgress();

						if (!TextUtils.isEmpty(result)) {
							CommonUtils.logMessage("返回结果：" + result);

							ResultData rd = JsonParser.fromJson(
									result, ResultData.class);

							if (rd.isSuccess()) {
								// 返回Json数据，需要缓存
								List<Attr> attrs = JsonParser.parseAttrList(rd.getData());
								// 设置缓存
								UserPrefs.putString("cateId_" + cateId, result);
								Calendar cal = Calendar.getInstance();
								UserPrefs.putInt("cateId_" + cateId + "_time",
										cal.get(Calendar.DATE));

								if (attrs != null && attrs.size() > 0) {
									// Appended to allAttrs; the category listener empties allAttrs
									// before it asks for a new category's attributes.
									allAttrs.addAll(attrs);

									attrAdapter.setAttrs(allAttrs);
									CommonUtils.logMessage(">>>>" + allAttrs.size());
								}
							}
						}

						// 已选好一个分类，重置数据，重新请求
						if (cateChanged) {
							reloadGoods();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ProgressHelper.dismissProgress();

				// Unlike the goods request, a missing network response here shows the data_fail
				// message rather than the no-network one.
				if (error == null || error.networkResponse == null) {
					CommonUtils.showToast(R.string.data_fail);
				} else if (error.networkResponse.statusCode == 401) {
					TokenRefresher.refreshToken(activity);
				} else {
					CommonUtils.showToast(R.string.data_fail);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// 添加请求头
				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization",
						"Bearer " + UserPrefs.getAccessToken());
				return headers;
			}
		};

		MyApplication.getApp().addToRequestQueue(request);
	}

	/**
	 * 初始化分类弹出视图
	 **/
	@SuppressWarnings("deprecation")
	private void initCategoryPopup() {
		// Built only once; later calls return right away. In search mode it uses a two-column
		// layout, with parent categories on the left and their children on the right. Otherwise it
		// uses a single list of categories.
		if (categoryPopup != null) {
			return;
		}
		View parentView;
		if (!TextUtils.isEmpty(searchText)) {
			parentView = CommonUtils.inflateLayout(activity,
					R.layout.double_list);
		} else {
			parentView = CommonUtils.inflateLayout(activity, R.layout.pop_price);
		}

		if (categoryPopup == null) {
			categoryPopup = new PopupWindow(parentView,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}

		if (TextUtils.isEmpty(searchText)) {
			childrenList = (ListView) parentView.findViewById(R.id.listView);
		} else {
			parentList = (ListView) parentView.findViewById(R.id.parentList);
			childrenList = (ListView) parentView.findViewById(R.id.childrenList);

			parentAdapter = new CategoryTabAdapter(this);
			parentAdapter.setCategories(categories, 0);// 设置分类列表
			parentList.setAdapter(parentAdapter);
			parentList.setOnItemClickListener(parentItemListener);

			// 加上全部分类
			for (int i = 0; i < categories.size(); i++) {
				Category subCategory = new Category();
				subCategory.setCateId(categories.get(i).getCateId());
				subCategory.setCateName(categories.get(i).getCateName() + "");
				if (categories.get(i).getChildren() != null) {
					categories.get(i).getChildren().add(0, subCategory);
				} else {
					List<Category> subList = new ArrayList<>();
					subList.add(0, subCategory);
					categories.get(i).setChildren(subList);
				}
			}
		}

		// 分类处理
		categoryAdapter = new SelectedItemAdapter(activity);
		String[] cateNames = new String[categories.size()];
		// In search mode the child list first shows only the first parent's leading entry, the
		// copy inserted above. This needs categories to hold at least one entry.
		if (!TextUtils.isEmpty(searchText)) {
			cateNames = new String[1];
			cateNames[0] = categories.get(0).getChildren().get(0)
					.getCateName();
		} else {
			for (int i = 0; i < cateNames.length; i++) {
				cateNames[i] = categories.get(i).getCateName();
				CommonUtils.logMessage(">>>" + categories.get(i).getCateName());
			}
		}
		categoryAdapter.setItems(cateNames);
		categoryAdapter.setSelected(catePosition);// 设置当前分类之前选中的项

		childrenList.setAdapter(categoryAdapter);
		// 设置高度
		if ((screenUtil.getHeight() / 2) < measureListViewHeight(childrenList)) {
			categoryPopup.setHeight(screenUtil.getHeight() / 2);
		}
		if (!TextUtils.isEmpty(searchText)) {
			categoryPopup.setHeight(screenUtil.getHeight() / 2);
		}
		childrenList.setOnItemClickListener(categoryItemListener);

		// 设置pop
		categoryPopup.setFocusable(true);
		categoryPopup.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(
				R.color.transparent));
		categoryPopup.setBackgroundDrawable(dw);

		categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The header arrow is deselected however the popup was closed.
				cateIcon.setSelected(false);
			}
		});
	}

	/**
	 * 初始化排序弹出视图
	 **/
	@SuppressWarnings("deprecation")
	private void initOrderPopup() {
		// Built once. The order of the item names must match the position cases in
		// orderItemListener, and index 0 is preselected to match the default selectedOrder of 0.
		if (orderPopup != null) {
			return;
		}
		View parentView = CommonUtils.inflateLayout(activity, R.layout.pop_price);

		if (orderPopup == null) {
			orderPopup = new PopupWindow(parentView,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}

		ListView listView = (ListView) parentView.findViewById(R.id.listView);

		orderAdapter = new SelectedItemAdapter(activity);
		String[] itemNames = new String[5];
		itemNames[0] = "综合排序";
		itemNames[1] = "价格从高到低";
		itemNames[2] = "价格从低到高";
		itemNames[3] = "上架时间 ↓";
		itemNames[4] = "上架时间 ↑";
		orderAdapter.setSelected(0);

		orderAdapter.setItems(itemNames);
		listView.setAdapter(orderAdapter);
		listView.setOnItemClickListener(orderItemListener);

		// 设置pop
		orderPopup.setFocusable(true);
		orderPopup.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(
				R.color.transparent));
		orderPopup.setBackgroundDrawable(dw);

		orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				orderByIcon.setSelected(false);
			}
		});
	}

	/**
	 * 初始化分类筛选View
	 **/
	private void initFilterDrawer() {
		// Puts the drawer content into rightLayout and adds the price and length header above the
		// attribute list. The buttons read the header's edit fields directly.
		View rightView = CommonUtils.inflateLayout(activity, R.layout.popwin_home);

		View headView = CommonUtils.inflateLayout(activity, R.layout.shaixuan_head);
		rightLayout.addView(rightView);

		LinearLayout priceLayout = (LinearLayout) headView
				.findViewById(R.id.llPrice);
		minPriceEdit = (EditText) headView.findViewById(R.id.etMinPrice);
		maxPriceEdit = (EditText) headView.findViewById(R.id.etMaxPrice);
		lengthLayout = (LinearLayout) headView.findViewById(R.id.llLength);
		minLengthEdit = (EditText) headView.findViewById(R.id.etMinLength);
		maxLengthEdit = (EditText) headView.findViewById(R.id.etMaxLength);

		rightView.findViewById(R.id.btnReset).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 重置
						minPriceEdit.setText("");
						maxPriceEdit.setText("");
						minLengthEdit.setText("");
						maxLengthEdit.setText("");
						for (int i = 0; i < selectedAttrs.size(); i++) {
							if (selectedAttrs.get(i).getAttrValues() != null) {
								for (int y = 0; y < selectedAttrs.get(i)
										.getAttrValues().size(); y++) {
									selectedAttrs.get(i).getAttrValues()
											.get(y).setSelect(false);
								}
							}
						}
						pendingAttrIds.clear();
						attrAdapter.setAttrs(selectedAttrs);
					}
				});

		rightView.findViewById(R.id.btnOk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 完成
						minLength = minLengthEdit.getText().toString();
						maxLength = maxLengthEdit.getText().toString();
						minPrice = minPriceEdit.getText().toString();
						maxPrice = maxPriceEdit.getText().toString();

						if (pendingAttrIds.size() > 0) {
							appliedAttrIds.clear();
							for (int x = 0; x < pendingAttrIds.size(); x++) {
								appliedAttrIds.add(pendingAttrIds.get(x));
							}
						} else {
							appliedAttrIds.clear();
						}

						for (int i = 0; i < allAttrs.size(); i++) {
							if (allAttrs.get(i).getAttrValues() != null) {
								for (int y = 0; y < allAttrs.get(i)
										.getAttrValues().size(); y++) {
									if (selectedAttrs.size() > i) {
										allAttrs.get(i).getAttrValues().get(y)
												.setSelect(selectedAttrs.get(i)
														.getAttrValues().get(y)
														.isSelect());
									}
								}

							}
						}

						// Joins the applied ids with commas. For example, ["3-10", "3-11", "8-2"]
						// gives "3-10,3-11,8-2", and an empty list gives "".
						attrsParam = "";
						for (int i = 0; i < appliedAttrIds.size(); i++) {
							if (i == 0) {
								attrsParam = appliedAttrIds.get(i);
							} else {
								attrsParam += "," + appliedAttrIds.get(i);
							}
						}

						toggleDrawer();

						reloadGoods();
					}
				});

		// 加载筛选属性
		ListView listView = (ListView) rightView.findViewById(R.id.listView);
		// The header is added before the adapter is set.
		listView.addHeaderView(headView);

		attrAdapter = new AttrAdapter(activity,
				new AttrValueAdapter.OnAttrSelectListener() {
					@Override
					public void onSelect(int position, int valuePosition) {
						if (selectedAttrs.size() > position) {
							if (selectedAttrs.size() == 0)
								return;
							if (selectedAttrs.get(position).getAttrValues()
									.size() != 0) {
								if (selectedAttrs.get(position)
										.getAttrValues().get(valuePosition)
										.isSelect()) {
									selectedAttrs
											.get(position)
											.getAttrValues()
											.get(valuePosition)
											.setSelect(false);
								} else {
									selectedAttrs
											.get(position)
											.getAttrValues()
											.get(valuePosition)
											.setSelect(true);
								}
								attrAdapter.setAttrs(selectedAttrs);
							} else {
								return;
							}

							String pickedId = String.valueOf(selectedAttrs
									.get(position).getAttr_id() + "-")
									+ selectedAttrs.get(position)
									.getAttrValues().get(valuePosition)
									.getAttrval_id();
							if (pendingAttrIds.contains(pickedId)) {
								pendingAttrIds.remove(pickedId);
							} else {
								pendingAttrIds.add(pickedId);
							}
						} else {
							return;
						}
					}
				});

		listView.setAdapter(attrAdapter);
	}

	/**
	 * 初始化PopupWindow
	 **/
	public void initPopups() {
		initCategoryPopup();// 初始化分类

		initOrderPopup();// 初始化排序

		// 初始化分类筛选UI
		if (parentCateId != -1)
			initFilterDrawer();
	}

	@Override
	public void onClick(View v) {
		// Every header action is blocked while offline, including opening search or the scanner.
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}

		int[] location = new int[2];
		// The tapped view's x position on screen is used as the popup's horizontal offset.
		v.getLocationOnScreen(location);

		switch (v.getId()) {
			case R.id.llCate:
				// 选择分类
				cateText.setSelected(true);
				cateIcon.setSelected(true);
				orderByText.setSelected(false);
				filterText.setSelected(false);

				if (categoryPopup == null) {
					initCategoryPopup();
				}

				categoryPopup.showAsDropDown(cateLayout, location[0], 0);
				break;
			case R.id.llShuaixuan:

				if (allAttrs == null)
					return;
				cateText.setSelected(false);
				orderByText.setSelected(false);
				filterText.setSelected(true);
				// The inputs are refilled from the applied values, so edits left behind when the
				// drawer was last closed without OK are dropped.
				if (!TextUtils.isEmpty(minPrice)) {
					minPriceEdit.setText(minPrice);
				} else {
					minPriceEdit.setText("");
				}
				if (!TextUtils.isEmpty(maxPrice)) {
					maxPriceEdit.setText(maxPrice);
				} else {
					maxPriceEdit.setText("");
				}
				if (!TextUtils.isEmpty(minLength)) {
					minLengthEdit.setText(minLength);
				} else {
					minLengthEdit.setText("");
				}
				if (!TextUtils.isEmpty(maxLength)) {
					maxLengthEdit.setText(maxLength);
				} else {
					maxLengthEdit.setText("");
				}
				// Rebuilds the working state: pending ids start from the applied ones.
				selectedAttrs.clear();
				pendingAttrIds.clear();
				for (int x = 0; x < appliedAttrIds.size(); x++) {
					pendingAttrIds.add(appliedAttrIds.get(x));
				}
				// The length row is shown only when an attribute name contains a fixed substring
				// and the "clayer" preference is "1". The first matching attribute supplies
				// lengthAttrId.
				for (int i = 0; i < allAttrs.size(); i++) {
					if (!TextUtils.isEmpty(allAttrs.get(i).getAttr_name())
							&& allAttrs.get(i).getAttr_name().contains("长")
							&& UserPrefs.getString("clayer").equals("1")) {
						lengthAttrId = allAttrs.get(i).getAttr_id();
						lengthLayout.setVisibility(View.VISIBLE);
						break;
					}
				}

				// Copies each attribute and value field by field, so drawer toggles cannot change
				// allAttrs before OK.
				for (int i = 0; i < allAttrs.size(); i++) {
					Attr spareAttr = new Attr();
					spareAttr.setAlias(allAttrs.get(i).getAlias());
					spareAttr.setAttr_id(allAttrs.get(i).getAttr_id());
					spareAttr.setAttr_name(allAttrs.get(i).getAttr_name());
					spareAttr.setAttr_type(allAttrs.get(i).getAttr_type());
					spareAttr.setCtype(allAttrs.get(i).getCtype());
					spareAttr.setInput_type(allAttrs.get(i).getInput_type());
					spareAttr.setIntro(allAttrs.get(i).getIntro());
					spareAttr.setIs_delete(allAttrs.get(i).getIs_delete());
					spareAttr.setLast_modify(allAttrs.get(i).getLast_modify());
					spareAttr.setSort_order(allAttrs.get(i).getSort_order());
					if (allAttrs.get(i).getAttrValues() != null) {
						List<AttrValue> spareList = new ArrayList<>();
						for (int y = 0; y < allAttrs.get(i).getAttrValues()
								.size(); y++) {
							AttrValue spareval = new AttrValue();
							spareval.setAttr_id(allAttrs.get(i).getAttrValues()
									.get(y).getAttr_id());
							spareval.setAttr_image(allAttrs.get(i)
									.getAttrValues().get(y).getAttr_image());
							spareval.setAttrSortOrder(allAttrs.get(i)
									.getAttrValues().get(y).getAttrSortOrder());
							spareval.setAlias(allAttrs.get(i).getAttrValues()
									.get(y).getAlias());
							spareval.setAttr_alias(allAttrs.get(i)
									.getAttrValues().get(y).getAttr_alias());
							spareval.setAttr_value(allAttrs.get(i)
									.getAttrValues().get(y).getAttr_value());
							spareval.setAttrval_id(allAttrs.get(i)
									.getAttrValues().get(y).getAttrval_id());
							spareval.setAttr_name(allAttrs.get(i)
									.getAttrValues().get(y).getAttr_name());
							spareval.setSort_order(allAttrs.get(i)
									.getAttrValues().get(y).getSort_order());
							spareval.setSelect(allAttrs.get(i).getAttrValues()
									.get(y).isSelect());
							spareList.add(spareval);
						}
						spareAttr.setAttrValues(spareList);
					}
					selectedAttrs.add(spareAttr);// 添加至list
				}

				// The adapter first shows allAttrs; the first toggle in onSelect switches it to
				// selectedAttrs.
				attrAdapter.setAttrs(allAttrs);

				toggleDrawer();
				break;
			case R.id.llOrderby:
				// 选择排序
				orderByText.setSelected(true);
				orderByIcon.setSelected(true);
				filterText.setSelected(false);
				cateText.setSelected(false);

				if (orderPopup == null) {
					initOrderPopup();
				}

				orderPopup.showAsDropDown(orderByLayout, location[0], 0);
				break;
			case R.id.llSearch:
				Intent intent = new Intent(activity, SearchActivity.class);
				// The keyword comes back in onActivityResult under searchRequestCode.
				startActivityForResult(intent, searchRequestCode);
				break;
			case R.id.ibSys:
				Intent scanIntent = new Intent(activity, MipcaActivityCapture.class);
				// The scanned code is handled in onActivityResult under scanRequestCode.
				startActivityForResult(scanIntent, scanRequestCode);
				break;
			default:
				break;
		}
	}

	// 分类选项事件
	private AdapterView.OnItemClickListener categoryItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
			if (categoryPopup.isShowing()) {
				categoryPopup.dismiss();
			}
			// Outside search mode, tapping the current row does nothing. In search mode the same
			// position can mean a different child under another parent, so it is always applied.
			if ((TextUtils.isEmpty(searchText)) && (catePosition == position)) {
				return;
			}

			catePosition = position;

			categoryAdapter.setSelected(position);
			// 搜索模式下（有一级分类列表），位置是所选一级分类的下级列表中的位置
			Category picked = parentList == null ? categories.get(position)
					: categories.get(selectedParent).getChildren().get(position);
			cateText.setText(picked.getCateName());// 选择后显示的分类名称
			cateId = picked.getCateId();// 选中的分类Id

			// Paging restarts at 1 before any reload for the new category.
			pageIndex = 1;
			lastPageIndex = 1;

			// Without filter mode the list reloads at once. In filter mode every filter is cleared
			// and the attributes are reloaded; the goods reload follows from loadCategoryAttrs or
			// from the attribute response, because cateChanged is now true.
			if (parentCateId == -1) {
				// 默认，重新加载
				reloadGoods();
			} else {
				cateChanged = true;

				minPrice = null;
				maxPrice = null;
				minLength = null;
				maxLength = null;

				pendingAttrIds.clear();
				appliedAttrIds.clear();
				attrsParam = "";

				allAttrs.clear();
				selectedAttrs.clear();

				loadCategoryAttrs();
			}
		}
	};

	// 一级分类选择监听
	private AdapterView.OnItemClickListener parentItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) {
			// Choosing another parent highlights it and refills the child list with its children,
			// starting with the inserted "whole parent" entry. It also clears the child highlight,
			// so no child looks selected until one is tapped.
			if (selectedParent != position) {
				parentAdapter.setCategories(categories, categories.get(position)
						.getCateId());

				// 显示该分类的下级分类
				String[] nodes = new String[categories.get(position).getChildren()
						.size()];

				for (int i = 0; i < nodes.length; i++) {
					nodes[i] = categories.get(position).getChildren().get(i)
							.getCateName();

					CommonUtils.logMessage(">>>"
							+ categories.get(position).getChildren().get(i)
							.getCateName());
				}

				categoryAdapter.setSelected(-1);// 设置选中项

				selectedParent = position;

				categoryAdapter.setItems(nodes);

				categoryAdapter.notifyDataSetChanged();
			}
		}
	};

	// 排序选择监听
	private AdapterView.OnItemClickListener orderItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
			if (orderPopup.isShowing()) {
				orderPopup.dismiss();
			}

			// 选择排序规则
			if (selectedOrder == position)
				return;

			selectedOrder = position;

			orderAdapter.setSelected(position);
			switch (position) {
				case 0:
					orderByText.setText("综合排序");
					// Empty strings make requestGoods leave out orderMethod and sortField, so the
					// server's default order is used.
					orderMethod = "";
					sortField = "";
					break;
				case 1:
					orderByText.setText("价格从高到低");
					orderMethod = "desc";
					sortField = "saleprice";
					break;
				case 2:
					orderByText.setText("价格从低到高");
					orderMethod = "asc";
					sortField = "saleprice";
					break;
				case 3:
					orderByText.setText("上架时间 ↓");
					orderMethod = "desc";
					sortField = "last_modify";
					break;
				case 4:
					orderByText.setText("上架时间 ↑");
					orderMethod = "asc";
					sortField = "last_modify";
					break;
				default:
					break;
			}

			reloadGoods();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Applied only when SearchActivity returns searchResultCode. An empty keyword removes the
		// search filter but leaves the label as it was.
		if (searchResultCode == resultCode && requestCode == searchRequestCode) {
			searchText = data.getStringExtra("strSearch");// 搜索关键词
			if (!TextUtils.isEmpty(searchText)) {
				searchTextView.setText(searchText);
			}
			reloadGoods();
		}
		if (requestCode == scanRequestCode && resultCode == RESULT_OK) {
			// The scanned text is passed to the detail screen as "barcode" rather than as a goods
			// id.
			startActivity(new Intent(activity, GoodsInfoActivity.class).putExtra("barcode", data.getStringExtra("result")));
		}
	}

	@Override
	public void onBackPressed() {
		CommonUtils.logMessage(">>"
				+ drawerLayout.isDrawerOpen(Gravity.RIGHT));
		// An open filter drawer is closed first; otherwise back behaves as usual.
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key-down and reported as consumed, so one press calls onBackPressed
		// once and the key-up falls through to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			onBackPressed();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
