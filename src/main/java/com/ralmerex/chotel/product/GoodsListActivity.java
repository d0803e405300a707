/*
 * Shows a paged product list fetched with Volley GET requests, and lets the user narrow it through
 * three drop-down popups: sort order, filter (price, length and attribute values) and category.
 * Every change ends in requestGoodsList, which builds the query from shared fields such as
 * pageIndex, cateId, the sort strings, attrsParam and the price and length bounds. Its response
 * handler uses loadMode to decide whether to replace the list, append to it or roll pageIndex back
 * to prevPageIndex. Filter picks live in a working copy while the popup is open and are copied
 * into committed fields only on confirm. Category attributes are cached in UserPrefs and loaded
 * before the list when a category switch sets pendingLoad.
 */
package com.ralmerex.chotel.product;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.CategoryTabAdapter;
import com.ralmerex.chotel.adapter.GoodsAdapter;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.GoodsData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.Attr;
import com.ralmerex.chotel.model.AttrValue;
import com.ralmerex.chotel.model.Category;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.adapter.AttrAdapter;
import com.ralmerex.chotel.product.adapter.AttrValueAdapter;
import com.ralmerex.chotel.product.adapter.SelectedItemAdapter;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.RequestParams;
import com.ralmerex.chotel.util.ScreenInfo;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own pull-to-refresh listener and as the click listener for the three header tabs;
 * the sort and category list listeners are held in fields below.
 */
public class GoodsListActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
//**********************商品列表布局***********
	/**
	 * 正常加载、加载失败时，下拉刷新
	 */
	private VpSwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout topLayout;
	private LinearLayout orderbyLayout;// 排序
	private TextView orderbyText;
	private LinearLayout filterLayout;// 筛选
	private TextView filterText;
	private LinearLayout cateLayout;// 分类
	private TextView cateText;
	//***********************************
	private View contentView;//列表布局
	private GoodsAdapter loadMoreAdapter;// 加载更多正常显示的
	private List<Goods> goodsList;//商品列表
	/**
	 * Read when a response arrives to decide how to apply it: 0 is the initial load, where an
	 * error shows the error page; modeRefresh replaces the list; modeLoadMore appends. It is set
	 * before each requestGoodsList call.
	 */
	private int loadMode;// 0,第一次加载，默认 -1下拉刷新, -2加载更多处理
	private int pageIndex = 1;// 当前页
	/**
	 * Page to fall back to when a request fails. Load-more and refresh store the current page here
	 * before moving pageIndex, so paging from 2 to 3 and failing leaves pageIndex at 2.
	 */
	private int prevPageIndex = 1;// 上一页
	/**
	 * A page with fewer rows than this is taken as the last one, and the adapter footer switches
	 * to its end state.
	 */
	private int pageSize = 15;// 每页大小

	private final int modeRefresh = -1;//刷新界面
	private final int modeLoadMore = -2;//加载更多界面

//**********************************商品列表数据参数******************************
	private int cateId;// 品类id
	private int parentCateId;// 父品类id
	private int catePosition;// 品类位置
	private String searchKeyword;//关键字

	/**
	 * orderby is sent with either sort listener; sortField is sent only when there is no parent
	 * category, and timeOrder only when there is one. Each case in orderClickListener clears the
	 * other three strings, so at most one ordering is active.
	 */
	private String orderby;//排序方式
	private String sortField;//排序字段
	private String timeOrder,starOrder,lfPriceOrder;//上架时间，星级，立方价

	/**
	 * Raw text from the filter edit boxes, copied in on confirm; a null or empty value means that
	 * bound is left out of the query.
	 */
	private String minPrice,maxPrice;	//价格
	private String minLength,maxLength;	//长度
	/**
	 * Attribute id found by name when the filter popup opens; it prefixes the length range inside
	 * the attrs parameter.
	 */
	private int lengthAttrId;
//********************************排序内容******************************************
	private PopupWindow orderPopup;//排序  一级菜单
	private SelectedItemAdapter orderAdapter;//适配器
	/**
	 * Starts at 0 to match orderAdapter's initial selection, so picking the current item again is
	 * ignored.
	 */
	private int selectedSortPos;//选中的排序位置
	/**
	 * 排序方式监听器 父分类有数据
	 */
	private AdapterView.OnItemClickListener orderClickListener = new AdapterView.OnItemClickListener()
	{
		// Used when a parent category exists; positions follow the six- or eight-item arrays in
		// initOrderPopup, and the six-item list simply never yields positions 6 and 7. After a
		// change, the list restarts from page 1 in refresh mode.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (orderPopup.isShowing())
			{
				orderPopup.dismiss();
			}
			// Picking the current sort still closes the popup but skips the reload.
			if(selectedSortPos==position)
			{
				return;
			}
			selectedSortPos=position;
			orderAdapter.setSelected(position);
			switch (position)
			{
				case 0: //综合
					orderbyText.setText("综合排序");
					orderby = "";
					timeOrder = "";
					starOrder = "";
					lfPriceOrder = "";
					break;
				case 1://星级
					orderbyText.setText("星级排序");
					starOrder = "desc";
					orderby = "";
					timeOrder = "";
					lfPriceOrder = "";
					break;
				case 2: //价格从高到低
					orderbyText.setText("价格从高到低");
					orderby = "desc";
					timeOrder = "";
					starOrder = "";
					lfPriceOrder = "";
					break;

				case 3: //价格从低到高
					orderbyText.setText("价格从低到高");
					orderby = "asc";
					timeOrder = "";
					starOrder = "";
					lfPriceOrder = "";
					break;
				case 4: //时间
					orderbyText.setText("上架时间 ↓");
					timeOrder = "desc";
					orderby = "";
					starOrder = "";
					lfPriceOrder = "";
					break;
				case 5: //时间
					orderbyText.setText("上架时间 ↑");
					timeOrder = "asc";
					orderby = "";
					starOrder = "";
					lfPriceOrder = "";
					break;
				case 6: //立方
					orderbyText.setText("立方价↓");
					lfPriceOrder = "desc";
					orderby = "";
					timeOrder = "";
					starOrder = "";
					break;
				case 7: //立方
					orderbyText.setText("立方价↑");
					lfPriceOrder = "asc";
					orderby = "";
					timeOrder = "";
					starOrder = "";
					break;

			}
			// Both page counters are reset so that a failure rolls pageIndex back to 1, not to a
			// deep page of the old ordering.
			loadMode = modeRefresh;
			swipeRefreshLayout.setRefreshing(true);
			pageIndex = 1;
			prevPageIndex = 1;
			requestGoodsList();

		}
	};


	/**
	 * 排序方式监听器 父分类没数据
	 */
	private AdapterView.OnItemClickListener orderClickListenerNoCate = new AdapterView.OnItemClickListener()
	{
		// Used when there is no parent category. Ordering is expressed as sortField ("price" or
		// "time") plus a direction in orderby, matching the five-item list; position 3, for
		// example, sends sortfield=time and orderby=desc.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (orderPopup.isShowing())
			{
				orderPopup.dismiss();
			}
			if(selectedSortPos==position)
			{
				return;
			}
			selectedSortPos=position;
			orderAdapter.setSelected(position);
			switch (position)
			{
				case 0: //综合
					orderbyText.setText("综合排序");
					orderby = "";
					sortField = "";
					break;
				case 1: //价格从高到低
					orderbyText.setText("价格从高到低");
					orderby = "desc";
					sortField = "price";
					break;
				case 2: //价格从低到高
					orderbyText.setText("价格从低到高");
					orderby = "asc";
					sortField = "price";
					break;
				case 3: //时间
					orderbyText.setText("上架时间 ↓");
					orderby = "desc";
					sortField = "time";
					break;
				case 4: //时间
					orderbyText.setText("上架时间 ↑");
					orderby = "asc";
					sortField = "time";
					break;


			}
			loadMode = modeRefresh;
			swipeRefreshLayout.setRefreshing(true);
			pageIndex = 1;
			prevPageIndex = 1;
			requestGoodsList();

		}
	};

//**********************************筛选******************************
	private PopupWindow filterPopup;//筛选一级菜单 popwin_home
	private AttrAdapter attrAdapter;//筛选列表 适配器

	EditText minPriceEdit;//最小价格
	EditText maxPriceEdit;//最大价格
	//长度
	LinearLayout lengthLayout;
	EditText minLengthEdit;//最小长度
	EditText maxLengthEdit;//最大长度

	/**
	 * Committed attribute definitions for the current category, including each value's select
	 * flag; filled from the cache or the server, appended to and cleared on a category switch.
	 */
	private List<Attr> attrList=new ArrayList<>();//属性列表
	/**
	 * Working deep copy of attrList, rebuilt each time the filter popup opens; toggles and reset
	 * act on it, and confirm copies its flags back into attrList by index.
	 */
	private List<Attr> selectedAttrList=new ArrayList<>();//选中的Attr属性列表（弹框显示的内容及不处理结果的属性显示内容）
	/**
	 * Committed "attrId-valueId" strings from the last confirm; they seed pickedAttrIds when the
	 * popup reopens.
	 */
	private List<String> selectedAttrIds = new ArrayList<>();//选中的Attr属性id

	/**
	 * Comma-joined selectedAttrIds, e.g. "3-10,3-11", sent as the attrs parameter.
	 */
	private String attrsParam="";//把属性list变成字符串拼接
	/**
	 * Working set of "attrId-valueId" strings toggled while the filter popup is open.
	 */
	private List<String> pickedAttrIds=new ArrayList<>();//保存选中的属性id
	/**
	 * Set by a category switch so that the attribute load which follows also reloads the list.
	 */
	private boolean pendingLoad=false;//刷新数据
	/**
	 * Lets bindContentViews load attributes on its first run even though pendingLoad is still
	 * false.
	 */
	private boolean firstLoad=true;
//***********************************品类*************************************
	private PopupWindow catePopup;//一级菜单
	private List<Category> categories;//分类列表  一级
	private ListView parentListView;//一级左侧列表
	private ListView childListView;//二级列表 listView

	private CategoryTabAdapter parentCateAdapter;//一级分类适配器
	private SelectedItemAdapter cateAdapter;//二级分类适配器
	/**
	 * Parent index whose children the child list shows in keyword mode; starts at 0, which is the
	 * parent initCatePopup shows first.
	 */
	private int selectedParentPos;//选择的父分类
	/**
	 * Copy of the cate_id extra, taken before category picks overwrite cateId.
	 */
	private int originCateId;//原始品类 cateId

	private int spareCount;
	private int spareIndex;

//******************************电话***************************************
	private ScreenInfo screenUtil;
	private String phoneNumber;//商品联系电话
	private ListView extraListView;

	private final int maxLimit=10;

	/**
	 * Reads the launch extras. With a parent category id other than -1, it inserts an "all" entry
	 * for the parent at index 0 and shifts catePosition by one: an incoming position 2 becomes 3,
	 * and a missing position (-1) becomes 0. Without a parent, the filter tab is hidden and -1 is
	 * clamped to 0. A list with a single entry always selects it.
	 */
	@Override
	protected void initViews() {
		screenUtil=new ScreenInfo(GoodsListActivity.this);
		searchKeyword = getIntent().getStringExtra("strSearch");
		cateId=getIntent().getIntExtra("cate_id",0);
		originCateId=cateId;//原始品类cateId
		titleView.setText("商品列表");
		backButton.setVisibility(View.VISIBLE);
		orderbyLayout=(LinearLayout)findViewById(R.id.llOrderby);//排序
		orderbyText=(TextView) findViewById(R.id.tvOrderby);
		filterLayout=(LinearLayout)findViewById(R.id.llShuaixuan);//筛选
		filterText=(TextView) findViewById(R.id.tvShuaixuan);
		cateLayout=(LinearLayout)findViewById(R.id.llCate);//分类
		cateText=(TextView) findViewById(R.id.tvCate);
		topLayout=(LinearLayout)findViewById(R.id.llTop);
		topLayout.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		orderbyLayout.setOnClickListener(this);
		filterLayout.setOnClickListener(this);
		cateLayout.setOnClickListener(this);


		catePosition=getIntent().getIntExtra("position",-1);
		categories = getIntent().getParcelableArrayListExtra("children");
		parentCateId=getIntent().getIntExtra("pCateId",-1);
		CommonUtils.logMessage("pCateId>>>"+parentCateId);
		if(parentCateId==-1)
		{
			filterLayout.setVisibility(View.GONE);
		}

		// Defaults to an empty list so that the size checks below and the popup code have a list
		// to read.
		if (categories == null) {
			categories = new ArrayList<>();
		}
		if (parentCateId!=-1) {
			Category category =new Category();
			category.setCateId(parentCateId);
			category.setCateName("全部分类");
				categories.add(0,category);
				catePosition++;
		}
		if(catePosition<0)
		{
			catePosition=0;
		}
		CommonUtils.logMessage("catePosition>>>"+catePosition);
		if(categories.size()==1)
		{
			catePosition=0;
		}
		// catePosition indexes categories, so with no entries the tab text is left as it was.
		if (categories.size() > 0) {
			cateText.setText(categories.get(catePosition).getCateName());
		}
	}

	@Override
	public View getContentView() {
		contentView = CommonUtils.inflateLayout(activityContext,R.layout.aty_goods_list);
		bindContentViews(contentView);
		return contentView;
	}

	@Override
	protected void bindContentViews(View view) {
		swipeRefreshLayout=(VpSwipeRefreshLayout)view.findViewById(R.id.swipeLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		RecyclerView recyclerView =(RecyclerView)view.findViewById(R.id.recyclerview);

		//添加分割线
		DividerItemDecoration itemDecoration = new DividerItemDecoration(
				activityContext, DividerItemDecoration.VERTICAL);
		itemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.scrollToPosition(0);
		// 创建Adapter，并指定数据集
		loadMoreAdapter = new GoodsAdapter(activityContext, null,true);

		loadMoreAdapter.setLoadingView(R.layout.load_loading_layout);
		loadMoreAdapter.setLoadFailedView(R.layout.load_failed_layout);
		loadMoreAdapter.setLoadEndView(R.layout.load_end_layout);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		//加载更多
		loadMoreAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore(boolean isReload) {
				CommonUtils.logMessage(">>>加载更多");
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					loadMoreAdapter.loadFailed();
					return;
				}
				prevPageIndex = pageIndex;
				pageIndex++;
				loadMode = modeLoadMore;
				requestGoodsList();
			}
		});
		loadMoreAdapter.setOnItemClickListener(new OnItemClickListener<Goods>() {
			@Override
			public void onItemClick(ViewHolder viewHolder, Goods goods, int position)
			{
				// Opens the detail screen with the goods id; offline it only shows a toast.
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					return;
				}
				Intent intent = new Intent(activityContext,GoodsInfoActivity.class);
				intent.putExtra("goodsId", goods.getGoodsId());
				startActivity(intent);
			}
		});
		recyclerView.setAdapter(loadMoreAdapter);
		initPopups();
		// Attributes only matter with a parent category. firstLoad is cleared, so later runs need
		// pendingLoad to reload them.
		if((pendingLoad||firstLoad) && parentCateId!=-1)
		{
			loadCachedAttrs();
			firstLoad=false;
		}
	}

	/**
	 * Uses the cached attributes for cateId when present and fresh, and fetches them otherwise.
	 * Freshness is counted in minutes since the start of the month: day 3 at 14:05 gives 3*1440 +
	 * 14*60 + 5 = 5165. The cache is used only if the stored month equals the current one and the
	 * current minute count minus the stored one is at most the stored expiry; all three stored
	 * values default to 0.
	 */
	private void loadCachedAttrs() {
			//若分类的属性为空时
			if(TextUtils.isEmpty(UserPrefs.getString("cateId_" + cateId)))
			{
				requestCateAttrs(cateId);
			}else{ //分类属性不为空时
				Calendar calendar=Calendar.getInstance();
				int month=calendar.get(Calendar.MONTH);
				int days=calendar.get(Calendar.DAY_OF_MONTH);
				int hours=calendar.get(Calendar.HOUR_OF_DAY);
				int minute=calendar.get(Calendar.MINUTE);
				int currentTime=days*60*24+hours*60+minute;
				if(month==UserPrefs.getInt("month", 0)&&currentTime-UserPrefs.getInt("currenttime", 0)<=UserPrefs.getInt("catecacheexpired", 0))
				{
					List<Attr> attr_list= JsonParser.parseAttrList(UserPrefs.getString("cateId_" + cateId));
					if(attr_list!=null&&attr_list.size()>0)
					{
						// Appends rather than replaces; the category switch clears attrList before
						// calling here.
						attrList.addAll(attr_list);
					}
					// If the popup already exists, the list is pushed into its adapter. Otherwise
					// creating the popup is enough, because opening the filter tab sets attrList
					// on the adapter.
					if(filterPopup !=null)
					{
						attrAdapter.setAttrs(attrList);
					}else{
						initFilterPopup();
					}
					//添加筛选 完毕  再加载列表上数据
					if(pendingLoad)
					{
						loadMode = modeRefresh;
						swipeRefreshLayout.setRefreshing(true);
						requestGoodsList();
					}
				}else{
					requestCateAttrs(cateId);
				}
			}
	}

	@Override
	public void loadData() {
		//判断网络状态
		CommonUtils.logMessage("LoadResult>>>>load");
		// Offline, the error page is shown instead of a request; otherwise the current page is
		// requested with whatever loadMode holds, which is 0 until something changes it.
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			showErrorPage();
			return;
		}
		requestGoodsList();
	}
	/**
	 * 获取商城商品列表
	 */
	private void requestGoodsList() {

		// Builds the query from the shared state. pageIndex, pageSize and categoryId are always
		// sent; any other value is sent only when non-empty, and some only under the parentCateId
		// conditions checked below.
		RequestParams params = new RequestParams();
		params.put("pageIndex", pageIndex + "");
		params.put("pageSize", pageSize + "");
		params.put("categoryId", cateId + "");
		if (!TextUtils.isEmpty(searchKeyword)) { // 搜索关键字不为空
			params.put("productName", searchKeyword);
		}
		if (!TextUtils.isEmpty(orderby)) {//  综合排序
			params.put("orderby", orderby );
		}
		if (!TextUtils.isEmpty(sortField) && parentCateId == -1 ) { // 排序字段
			params.put("sortfield", sortField);
		}
		if (!TextUtils.isEmpty(timeOrder) && parentCateId != -1 ) { // 上架时间排序
			params.put("ctime_orderby", timeOrder);
		}
		if (!TextUtils.isEmpty(starOrder)) { // 星级排序
			params.put("starlev_orderby", starOrder +"");
		}
		if (!TextUtils.isEmpty(lfPriceOrder)) { // 立方价排序
			params.put("lfprice_orderby", lfPriceOrder +"");
		}
		// 长度条件只拼到本次请求的参数里，不改动保存的属性串
		String attrs = attrsParam;
		// Length bounds are appended as lengthAttrId-0-min-max, with 0 for a missing side:
		// attrsParam "3-10", lengthAttrId 7, min "2" and no max give "3-10,7-0-2-0".
		if (!TextUtils.isEmpty(attrs) && parentCateId !=-1) {//attrs属性
			if(!TextUtils.isEmpty(minLength) && !TextUtils.isEmpty(maxLength)){
				//选中 长度属性选中
				attrs = attrs+","+lengthAttrId+"-0-" +minLength+ "-" +maxLength;
			}else if(!TextUtils.isEmpty(minLength)){
				//选中长度属性选中
				attrs = attrs+","+lengthAttrId+"-0-" +minLength+ "-" +0;
			}else if(!TextUtils.isEmpty(maxLength)){
				attrs = attrs+","+lengthAttrId+"-0-" +0+ "-" +maxLength;
			}

			params.put("attrs", attrs);
		}else{
			// Without attribute picks, the length range is sent alone, e.g. "7-0-0-50" for a max
			// of 50; nothing is sent when both bounds are empty or there is no parent category.
			if(!TextUtils.isEmpty(minLength) && !TextUtils.isEmpty(maxLength)){
				//选中 长度属性选中
				attrs = lengthAttrId+"-0-" +minLength+ "-" +maxLength;
			}else if(!TextUtils.isEmpty(minLength)){
				//选中长度属性选中
				attrs = lengthAttrId+"-0-" +minLength+ "-" +0;
			}else if(!TextUtils.isEmpty(maxLength)){
				attrs = lengthAttrId+"-0-" +0+ "-" +maxLength;
			}else{
				attrs="";
			}
			if(!TextUtils.isEmpty(attrs) && parentCateId !=-1){
				params.put("attrs", attrs);
			}
		}
		if (!TextUtils.isEmpty(minPrice)) { // 最小价格
			params.put("PriceMin", minPrice);
		}
		if (!TextUtils.isEmpty(maxPrice)) {// 最大价格
			params.put("PriceMax", maxPrice);
		}
		CommonUtils.logMessage(">>>"+params.toString());
		CommonUtils.logMessage("pCateId>>>"+parentCateId);
		StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, "https://shop-api.example/api/product/getlist?" + params.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String jsonString) {
						// Any response first clears the spinner and shows the content page; what
						// follows chooses between the list, the empty view or a footer state.
						showContentPage();
						swipeRefreshLayout.setRefreshing(false);
						if (!TextUtils.isEmpty(jsonString)) {
							CommonUtils.logMessage("返回结果：" + jsonString);
							ResultData resultData = JsonParser.fromJson(jsonString, ResultData.class);
							// A server-side failure rolls back only a load-more; a refresh keeps
							// the list already shown.
							if (!resultData.isSuccess()) {
								if (loadMode == modeLoadMore) {
									pageIndex = prevPageIndex;
									loadMoreAdapter.loadFailed();
								}
								return;
							}
							GoodsData goodsData = JsonParser.convert(
									resultData.getData(), GoodsData.class);
							if (goodsData == null) {
								showEmptyView();
								return;
							}
							List<Goods> newGoodsList = goodsData.getRows();
							// Load-more appends. An empty page ends paging and restores pageIndex
							// so it does not sit one page ahead; a short page is appended and then
							// ends paging, e.g. 9 rows with pageSize 15.
							if (loadMode == modeLoadMore) {
								if (newGoodsList == null
										|| newGoodsList.size() == 0) {
									loadMoreAdapter.loadEnd();
									pageIndex = prevPageIndex;
									CommonUtils.showToast("已经加载完全部商品");
								} else {
									loadMoreAdapter.setLoadMoreData(newGoodsList);
									if (newGoodsList.size() < pageSize) {
										CommonUtils.showToast("已经加载完全部商品");
										loadMoreAdapter.loadEnd();
									}
								}
							} else {
								// A refresh or initial load replaces goodsList; an empty result
								// shows the empty view, and fewer than 15 rows end paging at once.
								goodsList = newGoodsList;
								if(goodsList == null || goodsList.size()==0)
								{
									showEmptyView();
								}else {
									loadMoreAdapter.setNewData(goodsList);
									if(goodsList.size()<pageSize)
									{
										loadMoreAdapter.loadEnd();
									}
								}
							}
						} else {
							// An empty body is handled as a load-more failure whatever loadMode
							// is.
							pageIndex = prevPageIndex;
							loadMoreAdapter.loadFailed();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Every mode restores the previous page; the visible reaction depends on loadMode.
				// A 401 status asks TokenRefresher for a new token, while other statuses and
				// errors without a network response show a generic failure toast.
				pageIndex = prevPageIndex;
				if (loadMode == 0) {
					showErrorPage();
				}
				if (loadMode == modeRefresh) {
					swipeRefreshLayout.setRefreshing(false);
				}
				if (loadMode == modeLoadMore) {
					loadMoreAdapter.loadFailed();
				}
				if (error != null && error.networkResponse != null) {
						if (error.networkResponse.statusCode == 401) {
							TokenRefresher.refreshToken(activityContext);
						} else {
							CommonUtils.showToast(R.string.data_fail);
						}
				} else {
					CommonUtils.showToast(R.string.data_fail);
				}

			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The header map is built on each call, so the access token is read when the
				// request is sent.
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
				return headerMap;
			}
		};
		MyApplication.getApp().addToRequestQueue(getRequest);

	}

	/**
	 * Fetches the attribute definitions for one category. Offline it returns silently, so a
	 * pending list reload does not happen either. On success it stores the whole response body
	 * under "cateId_"+id and the day of month under "cateId_"+id+"_time", then appends the parsed
	 * attributes to attrList.
	 */
	private void requestCateAttrs(final int categoryId)
	{
		if(!CommonUtils.isNetworkConnected())
		{
			return;
		}

		StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, "https://shop-api.example/api/product/getcategoryattr?cateId="+ categoryId,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String jsonString) {
						// The progress indicator is dismissed on both the success and error paths.
						ProgressHelper.dismissProgress();
						if(!TextUtils.isEmpty(jsonString)) {
							CommonUtils.logMessage("返回结果：" + jsonString);
							//这里是data下面的集合 解析ResultData
							ResultData resultData = JsonParser.fromJson(jsonString, ResultData.class);
							if (resultData.isSuccess())
							{
								String attrObject =resultData.getData();
								//集合转成String进行解析。
								List<Attr> attr_list = JsonParser.parseAttrList(attrObject);

								UserPrefs.putString("cateId_"+categoryId,jsonString);
								//记录当前日期
								Calendar calendar=Calendar.getInstance();
								int days=calendar.get(Calendar.DAY_OF_MONTH);
								UserPrefs.putInt("cateId_" + categoryId + "_time", days);
								if (attr_list!=null && attr_list.size() > 0) {

									attrList.addAll(attr_list);
									if(filterPopup !=null)
									{
										attrAdapter.setAttrs(attrList);
									}else{
										initFilterPopup();
									}
									CommonUtils.logMessage(">>>>"+attrList.size());
								}
							}
						}
						// Runs after any non-error response, successful or not, so a category
						// switch still reloads the list with its filters cleared.
						if(pendingLoad)
						{
							loadMode = modeRefresh;
							swipeRefreshLayout.setRefreshing(true);
							requestGoodsList();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The error path does no list reload, unlike the success path when pendingLoad is
				// set.
				ProgressHelper.dismissProgress();
				if (error != null && error.networkResponse != null) {
							if (error.networkResponse.statusCode == 401) {
								TokenRefresher.refreshToken(activityContext);
							} else {
								CommonUtils.showToast(R.string.data_fail);
							}
				} else {
					CommonUtils.showToast(R.string.data_fail);
				}

			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<>();
				headerMap.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
				return headerMap;
			}
		};
		MyApplication.getApp().addToRequestQueue(getRequest);
	}


	/**
	 * 创建分类菜单
	 */
	private void initCatePopup() {
		// Built once. The guard also keeps the loop below from inserting the parent copies a
		// second time. A search keyword gives a two-level layout: parents on the left, and for
		// each parent its children with a copy of the parent first, so the first child filters by
		// the parent itself. Keyword mode reads categories.get(0), so it expects at least one
		// category.
		if (catePopup != null) {
			return;
		}

		View popView;
		//有搜索关键字时显示两级列表
		if(!TextUtils.isEmpty(searchKeyword)){
			popView = CommonUtils.inflateLayout(activityContext, R.layout.double_list);
		}else{
			popView = CommonUtils.inflateLayout(activityContext, R.layout.pop_price);
		}

		if (catePopup == null) {
			catePopup = new PopupWindow(popView,LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		catePopup.setAnimationStyle(R.style.SF_pressDialogCustom);
		//一级 ，二级列表初始化结果
		if(!TextUtils.isEmpty(searchKeyword)){
			parentListView=(ListView) popView.findViewById(R.id.parentList);
			childListView=(ListView) popView.findViewById(R.id.childrenList);
			parentCateAdapter =new CategoryTabAdapter(GoodsListActivity.this);
			parentCateAdapter.setCategories(categories,0);
			parentListView.setAdapter(parentCateAdapter);
			parentListView.setOnItemClickListener(parentClickListener);

			for(int i=0;i<categories.size();i++){ //把父分类本身加到子分类列表首位
				Category category=new Category();
				category.setCateId(categories.get(i).getCateId());
				category.setCateName(categories.get(i).getCateName()+"");
				if(categories.get(i).getChildren()!=null){
					categories.get(i).getChildren().add(0,category);

				}else{
					List<Category> children=new ArrayList<>();
					children.add(0,category);
					categories.get(i).setChildren(children);
				}
			}
		}else{
			childListView=(ListView) popView.findViewById(R.id.listView);
		}
		cateAdapter = new SelectedItemAdapter(activityContext);
		//设置内容项标识
		int length=categories.size();
		String[] pos=new String[length];
		if(!TextUtils.isEmpty(searchKeyword))
		{
			// In keyword mode the child list starts with a single item, the parent copy of
			// categories[0]; without a keyword it lists all categories directly, with catePosition
			// selected.
			pos=new String[]{(categories.get(0).getChildren().get(0)).getCateName()};
		}else{
			for(int i=0;i<pos.length;i++)
			{
				pos[i]=(categories.get(i)).getCateName();
				CommonUtils.logMessage(">>>"+(categories.get(i)).getCateName());
			}
		}
		cateAdapter.setItems(pos);
		cateAdapter.setSelected(catePosition);
		childListView.setAdapter(cateAdapter);
		// The popup height is capped at half the screen when the measured list is taller; keyword
		// mode always uses half the screen, because its child list changes with the chosen parent.
		int childListHeight=measureListHeight(childListView);//测量ListView高度
		if(screenUtil.getHeight()/2<childListHeight)
		{
			catePopup.setHeight(screenUtil.getHeight() / 2);
		}

		if(!TextUtils.isEmpty(searchKeyword))
		{
			catePopup.setHeight(screenUtil.getHeight() /2);
		}
		childListView.setOnItemClickListener(cateClickListener);//二级监听
		catePopup.setFocusable(true);
		catePopup.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		catePopup.setBackgroundDrawable(dw);
		// Clears the tab's selected state however the popup closes, including touches outside it.
		catePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				cateText.setSelected(false);
			}
		});
	}
	/**
	 * 一级分类列表过程监听
	 */
	private AdapterView.OnItemClickListener parentClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Shows the children of the tapped parent and clears the child selection with -1; the
			// parent adapter is given the active cate id. Tapping the parent already shown does
			// nothing.
			if(selectedParentPos!=position)
			{
				parentCateAdapter.setCategories(categories, categories.get(position).getCateId());
				// 一级分类的二级列表显示
				String[] items = new String[categories.get(position).getChildren().size()];
				for (int i = 0; i < items.length; i++)
				{
					items[i] =(categories.get(position).getChildren().get(i)).getCateName();
					CommonUtils.logMessage(">>>"+(categories.get(position).getChildren().get(i)).getCateName());
				}
				cateAdapter.setSelected(-1);
				selectedParentPos = position;
				cateAdapter.setItems(items);
				cateAdapter.notifyDataSetChanged();
			}
		}
	};

	private final int typeOne = 1;
	private final int typeTwo = 2;

    private final int typeThree=1;
	/**
	 * 分类二级监听
	 */
	private AdapterView.OnItemClickListener cateClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Maps the tapped position to a category: in keyword mode through the children of
			// selectedParentPos, which lets the same position be picked again under another
			// parent; otherwise directly into categories. Without a parent category the list
			// reloads at once. With one, every filter and attribute is cleared and loading goes
			// through loadCachedAttrs with pendingLoad set, so the list follows the new
			// attributes.
			if (catePopup.isShowing())
			{
				catePopup.dismiss();
			}
			if(!TextUtils.isEmpty(searchKeyword) || catePosition!=position)
			{
				catePosition = position;
				cateAdapter.setSelected(position);

				if(!TextUtils.isEmpty(searchKeyword))//搜索关键字不为空的情况
				{
					cateText.setText(categories.get(selectedParentPos).getChildren().get(position).getCateName());
					cateId = categories.get(selectedParentPos).getChildren().get(position).getCateId();
				}else
				{
					cateText.setText(categories.get(position).getCateName());
					cateId = categories.get(position).getCateId();
				}
				pageIndex=1;
				prevPageIndex=1;
				if(parentCateId==-1)
				{
					loadMode = modeRefresh;
					swipeRefreshLayout.setRefreshing(true);
					requestGoodsList();
				}else {//按分类获取属性，然后获取数据
					pendingLoad=true;
					minPrice=null;
					maxPrice=null;
					minLength=null;
					maxLength=null;
					pickedAttrIds.clear();
					selectedAttrIds.clear();
					attrsParam="";
					attrList.clear();
					selectedAttrList.clear();
					loadCachedAttrs();
				}
			}
		}
	};


	/**
	 * 初始化排序菜单
	 */
	private void initOrderPopup() {
		// Built once. The item list depends on parentCateId: -1 gives five items handled by
		// orderClickListenerNoCate, exactly 10 gives all eight including the cubic-price pair, and
		// any other id gives the first six. Those last two lists use orderClickListener, whose
		// positions match the arrays.
		if (orderPopup != null) {
			return;
		}

		View popView = CommonUtils.inflateLayout(activityContext, R.layout.pop_price);

		if (orderPopup == null) {
			orderPopup = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		orderPopup.setAnimationStyle(R.style.SF_pressDialogCustom);
		ListView listView = (ListView) popView.findViewById(R.id.listView);

		orderAdapter = new SelectedItemAdapter(activityContext);
		String[] items = { "综合排序", "星级排序", "价格从高到低", "价格从低到高", "上架时间 ↓", "上架时间 ↑" };
		String[] items1={"综合排序","价格从高到低", "价格从低到高", "上架时间 ↓", "上架时间 ↑"};
		String[] items2={ "综合排序","星级排序", "价格从高到低", "价格从低到高", "上架时间 ↓", "上架时间 ↑","立方价↓","立方价↑"};

		orderAdapter.setSelected(0);
		if (parentCateId==-1) {
			orderAdapter.setItems(items1);
		}else if(parentCateId==10)
		{
			orderAdapter.setItems(items2);
		}else{
			orderAdapter.setItems(items);
		}
		listView.setAdapter(orderAdapter);
		if(parentCateId==-1) {
			listView.setOnItemClickListener(orderClickListenerNoCate);
		}else{
			listView.setOnItemClickListener(orderClickListener);
		}

		orderPopup.setFocusable(true);
		orderPopup.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		orderPopup.setBackgroundDrawable(dw);
		orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				orderbyText.setSelected(false);
			}
		});

	}

	/**
	 * 初始化筛选的一级菜单
	 */
	private void initFilterPopup() {
		// Built once. A header view holds the price and length boxes above the attribute list.
		// Reset clears only the working state (edit boxes, selectedAttrList flags, pickedAttrIds);
		// nothing is committed until OK.
		if (filterPopup != null) {
			return;
		}

		View popView = CommonUtils.inflateLayout(activityContext, R.layout.popwin_home);
		View headview=CommonUtils.inflateLayout(activityContext,R.layout.shaixuan_head);
		if (filterPopup == null) {
			filterPopup = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		//高出键盘一部分
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		filterPopup.setAnimationStyle(R.style.SF_pressDialogCustom);

		LinearLayout priceLayout=(LinearLayout)headview.findViewById(R.id.llPrice);
		minPriceEdit=(EditText)headview.findViewById(R.id.etMinPrice);
		maxPriceEdit=(EditText) headview.findViewById(R.id.etMaxPrice);
		lengthLayout=(LinearLayout)headview.findViewById(R.id.llLength);
		minLengthEdit=(EditText)headview.findViewById(R.id.etMinLength);
		maxLengthEdit=(EditText) headview.findViewById(R.id.etMaxLength);

		//重置  清空属性
		popView.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minPriceEdit.setText("");
				maxPriceEdit.setText("");
				minLengthEdit.setText("");
				maxLengthEdit.setText("");
				for(int i=0;i<selectedAttrList.size();i++)
				{
					if(selectedAttrList.get(i).getAttrValues()!=null)
					{
						for(int j=0;j<selectedAttrList.get(i).getAttrValues().size();j++)
						{
							selectedAttrList.get(i).getAttrValues().get(j).setSelect(false);
						}
					}
				}
				pickedAttrIds.clear();
				//属性值重置
				attrAdapter.setAttrs(selectedAttrList);
			}
		});
		//筛选属性值完成。
		popView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the working state. The edit text becomes the bounds, pickedAttrIds
				// replaces selectedAttrIds, select flags are copied back into attrList by matching
				// index, and attrsParam is rebuilt by joining the ids with commas, so
				// ["3-10","5-2"] gives "3-10,5-2". The list then restarts at page 1 in refresh
				// mode.
				minLength=minLengthEdit.getText().toString();
				maxLength=maxLengthEdit.getText().toString();
				minPrice=minPriceEdit.getText().toString();
				maxPrice=maxPriceEdit.getText().toString();
				if(pickedAttrIds.size()>0)
				{
					selectedAttrIds.clear();
					//选中的id 保存到selectedId中
					for(int i=0;i<pickedAttrIds.size();i++)
					{
						selectedAttrIds.add(pickedAttrIds.get(i));
					}
				}else  //pickedId没选中完全取消
				{
					selectedAttrIds.clear();
				}
				//筛选属性保存到attrList
				for(int i=0;i<attrList.size();i++)
				{
					if(attrList.get(i).getAttrValues()!=null)
					{
						for(int j=0;j<attrList.get(i).getAttrValues().size();j++)
						{
							// Flags are copied only for attribute indexes that also exist in the
							// working copy.
							if (selectedAttrList.size()>i) {
								attrList.get(i).getAttrValues().get(j).setSelect(selectedAttrList.get(i).getAttrValues().get(j).isSelect());
							}
						}
					}
				}
				//属性设置
			    attrsParam="";
				for (int i = 0; i < selectedAttrIds.size(); i++)
				{
					if(i == 0)
					{
						attrsParam = selectedAttrIds.get(i);
					} else {
						attrsParam += (","+selectedAttrIds.get(i));
					}
				}
				pageIndex = 1;
				prevPageIndex=1;
				filterPopup.dismiss();
				loadMode = modeRefresh;
				swipeRefreshLayout.setRefreshing(true);
				requestGoodsList();
			}
		});

		ListView listView=(ListView) popView.findViewById(R.id.listView);
		listView.addHeaderView(headview);
		attrAdapter=new AttrAdapter(activityContext, new AttrValueAdapter.OnAttrSelectListener() {
			@Override
			public void onSelect(int attrPos, int attrValuePos) {//attr 每条Item点击事件
				// Toggles one value in the working copy and mirrors it in pickedAttrIds as
				// "attrId-valueId". The guard ignores taps when the working copy lacks that
				// attribute or the attribute has no values.
				if(selectedAttrList.size()>attrPos && selectedAttrList.size()!=0 && selectedAttrList.get(attrPos).getAttrValues().size()!=0){
					if(selectedAttrList.get(attrPos).getAttrValues().get(attrValuePos).isSelect())
					{
						selectedAttrList.get(attrPos).getAttrValues().get(attrValuePos).setSelect(false);
					}else
					{
						selectedAttrList.get(attrPos).getAttrValues().get(attrValuePos).setSelect(true);
					}
					attrAdapter.setAttrs(selectedAttrList);//显示所选择属性值
					//添加到选择的属性id中
					String pickedId=selectedAttrList.get(attrPos).getAttr_id()+"-"+selectedAttrList.get(attrPos).getAttrValues().get(attrValuePos).getAttrval_id();
					if(pickedAttrIds.contains(pickedId))
					{ //取消选择时
						pickedAttrIds.remove(pickedId);
					}else
					{
						pickedAttrIds.add(pickedId);
					}
				}
			}
		});//设置attr 的Item
		listView.setAdapter(attrAdapter);

		filterPopup.setFocusable(true);
		filterPopup.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		filterPopup.setBackgroundDrawable(dw);
		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				filterText.setSelected(false);
			}
		});

	}

	/**
	 * 初始化三个菜单：排序，筛选，分类
	 */
	public void initPopups()
	{
		initCatePopup();
		initOrderPopup();
		// The filter popup is built only with a parent category; otherwise initViews has already
		// hidden the filter tab.
		if(parentCateId!=-1)
		{
			initFilterPopup();
		}
		initExtras();
	}

	/**
	 * 单击事件
	 * @param v
	 */
	@Override
	public void onClick(View v)
	{
		// Offline, every tab just shows a toast. Online, each tab marks its label selected, which
		// the popup's dismiss listener clears, and drops its popup under the tab with the tab's
		// on-screen x position as offset.
		if (CommonUtils.isNetworkConnected())
		{
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			switch (v.getId())
			{
				case R.id.llOrderby:// 排序
					orderbyText.setSelected(true);
					if (orderPopup == null) {
						initOrderPopup();
					}
					orderPopup.showAsDropDown(orderbyLayout,location[0],0);
					break;
				case R.id.llShuaixuan: //筛选
					//初始化筛选的界面
					if(attrList==null)
					{
						return;
					}
					filterText.setSelected(true);
					if(filterPopup ==null)
					{
						initFilterPopup();
					}
					// Edit boxes are refilled from the committed bounds, so edits left unconfirmed
					// in an earlier opening are discarded.
					if(!TextUtils.isEmpty(minPrice))
					{
						minPriceEdit.setText(minPrice);
					}else
						minPriceEdit.setText("");
					if(!TextUtils.isEmpty(maxPrice))
					{
						maxPriceEdit.setText(maxPrice);
					}else
						maxPriceEdit.setText("");
					if(!TextUtils.isEmpty(minLength))
					{
						minLengthEdit.setText(minLength);
					}else
						minLengthEdit.setText("");
					if(!TextUtils.isEmpty(maxLength))
					{
						maxLengthEdit.setText(maxLength);
					}else
						maxLengthEdit.setText("");

					// Rebuilds the working state from committed state: pickedAttrIds from
					// selectedAttrIds, and a field-by-field copy of attrList into
					// selectedAttrList, so toggles leave attrList alone until OK.
					selectedAttrList.clear();
					//将pickedID重新复制一份
					pickedAttrIds.clear();
					for(int i=0;i<selectedAttrIds.size();i++)
					{
						pickedAttrIds.add(selectedAttrIds.get(i));
					}
					//过滤出"长"的id
					for(int i=0;i<attrList.size();i++){
						// The length row appears only when an attribute name contains "长" and the
						// "clayer" preference equals "1"; the first match supplies lengthAttrId.
						// Nothing here hides the row again once it is shown.
						if(!TextUtils.isEmpty(attrList.get(i).getAttr_name()) && attrList.get(i).getAttr_name().contains("长") && UserPrefs.getString("clayer").equals("1")){
							//根据关键字筛选过滤出 长 xxx 是否属于这个关键字 取出Attr_id
							lengthAttrId=attrList.get(i).getAttr_id();
							lengthLayout.setVisibility(View.VISIBLE);
							break;
						}
					}
					for(int i=0;i<attrList.size();i++)
					{
						Attr attr=new Attr();
						attr.setAlias(attrList.get(i).getAlias());
						attr.setAttr_id(attrList.get(i).getAttr_id());
						attr.setAttr_name(attrList.get(i).getAttr_name());
						attr.setAttr_type(attrList.get(i).getAttr_type());
						attr.setCtype(attrList.get(i).getCtype());
						attr.setInput_type(attrList.get(i).getInput_type());
						attr.setIntro(attrList.get(i).getIntro());
						attr.setIs_delete(attrList.get(i).getIs_delete());
						attr.setLast_modify(attrList.get(i).getLast_modify());
						attr.setSort_order(attrList.get(i).getSort_order());

						if(attrList.get(i).getAttrValues()!=null)
						{
							List<AttrValue> values=new ArrayList<>();
							for(int j=0;j<attrList.get(i).getAttrValues().size();j++)
							{
								AttrValue value=new AttrValue();
								value.setAttr_id(attrList.get(i).getAttrValues().get(j).getAttr_id());
								value.setAttr_image(attrList.get(i).getAttrValues().get(j).getAttr_image());
								value.setAttrSortOrder(attrList.get(i).getAttrValues().get(j).getAttrSortOrder());
								value.setAlias(attrList.get(i).getAttrValues().get(j).getAlias());
								value.setAttr_alias(attrList.get(i).getAttrValues().get(j).getAttr_alias());
								value.setAttr_value(attrList.get(i).getAttrValues().get(j).getAttr_value());
								value.setAttrval_id(attrList.get(i).getAttrValues().get(j).getAttrval_id());
								value.setAttr_name(attrList.get(i).getAttrValues().get(j).getAttr_name());
								value.setSort_order(attrList.get(i).getAttrValues().get(j).getSort_order());
								value.setSelect(attrList.get(i).getAttrValues().get(j).isSelect());

								values.add(value);
							}
							attr.setAttrValues(values);
						}
						//与attrList相似
						selectedAttrList.add(attr);

					}

					// The adapter first shows attrList's committed flags; the first tap in
					// onSelect switches it to selectedAttrList.
					attrAdapter.setAttrs(attrList);
					filterPopup.showAsDropDown(filterLayout,location[0],0);
					break;

				case R.id.llCate://分类
					cateText.setSelected(true);
					if (catePopup == null) {
						initCatePopup();
					}
					catePopup.showAsDropDown(cateLayout,location[0],0);
					break;
	}
	}else{
			CommonUtils.showToast(R.string.not_network);
		}
	}

	@Override
	protected View getEmptyView() {
		View emptyView = CommonUtils.inflateLayout(activityContext,R.layout.loadpage_empty);
		TextView emptyTextView = (TextView) emptyView.findViewById(R.id.tvEmpty);
		emptyTextView.setText("暂无相关商品~");
		return emptyView;
	}
	//计算ListView高度
	public int measureListHeight(ListView listView)
	{
		// Measures every row unconstrained and adds the dividers between rows: three rows of 40px
		// with 1px dividers give 120 + 2 = 122. A null adapter gives 0.
		ListAdapter adapter = listView.getAdapter();
		int total = 0;
		if(adapter == null)
		{
			return total;
		}
		for(int i = 0; i < adapter.getCount() ; i++)
		{
			View item = adapter.getView(i,null,listView);
			int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			item.measure(w,h);
			total += (item.getMeasuredHeight());
		}
		return total+ (listView.getDividerHeight() * (adapter.getCount() - 1));
	}

	/**
	 * 重写keydown
	 * @param keyCode 按键码
	 * @param event  事件
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes through closeActivity so the slide-out animation is applied; false is
		// returned for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeActivity();
		}
		return false;
	}
	/**
	 * 页面跳转动画
	 */
	private void closeActivity()
	{
		// Finishes through ActivityStack and replaces the exit transition with a slide to the
		// right.
		ActivityStack.getInstance().finishActivity(this);
		overridePendingTransition(0,R.anim.base_slide_right_out);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//判断是否有权限
		switch (requestCode)
		{
			// Request code 3 is the one showCallDialog uses for CALL_PHONE; after a grant, the
			// permission is checked again before dialing phoneNumber.
			case 3:
				//权限回调
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& checkSelfPermission(Manifest.permission.CALL_PHONE)
								!= PackageManager.PERMISSION_GRANTED)
					{
						requestPermissions(new String[]{Manifest.permission.CALL_PHONE},3);
					}else
					{
						Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
						call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(call);
					}
				}else
				{
					CommonUtils.showToast(R.string.not_call_phone);
				}
				break;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * 是否拨打电话弹框
	 */
	private void showCallDialog()
	{
		// Asks before dialing phoneNumber. On API 23 and up without CALL_PHONE it requests the
		// permission with code 3, and onRequestPermissionsResult completes the call.
		new ConfirmDialogBuilder(activityContext).build().setTitle("温馨提示").setContent("是否拨打该联系人电话" + phoneNumber).setConfirmText("拨打").
				setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								&& checkSelfPermission(Manifest.permission.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
							String []permissions={Manifest.permission.CALL_PHONE};
							requestPermissions(permissions,3);
						} else{
							Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
							call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(call);
						}
					}
				}).show();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		//判断网络状态
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			swipeRefreshLayout.setRefreshing(false);
			return;
		}
		// The old page is stored first so that a failed refresh restores pageIndex to it.
		prevPageIndex = pageIndex;
		pageIndex = 1;
		loadMode = modeRefresh;
		requestGoodsList();
	}

	private void initExtras() {
	}

}
