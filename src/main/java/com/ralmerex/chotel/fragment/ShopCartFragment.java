/*
 * Shows the signed-in user's shopping cart as a pull-to-refresh list fetched with a bearer token,
 * lets the user tick rows, keeps a running total and item count, and opens order submission with
 * the ticked goods. Server-side changes (quantity edits and deletions) do not patch the list. On
 * success they send the "chotel.ACTION_CART" broadcast, and the receiver registered in
 * onActivityCreated answers it by calling loadData again. selectedGoods and totalPrice are shared
 * by the row check boxes, the select-all box and the settlement button, and each of them must keep
 * both in step. The receiver is unregistered in onDestroy.
 */
package com.ralmerex.chotel.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.ralmerex.chotel.MainActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.GoodsData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.GoodsInfoActivity;
import com.ralmerex.chotel.product.OrderSubmitActivity;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.AmountCalculator;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：购物车
 */
public class ShopCartFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener, OnClickListener {

	private VpSwipeRefreshLayout refreshLayout;
	private ListView listView;

	private CartAdapter cartAdapter;
	private TextView totalPriceView, settlementButton;
	private CheckBox allCheckBox;
	
	private double totalPrice;//选中商品的总价格
	/**
	 * 保存选中的商品信息
	 */
	private List<Goods> selectedGoods = new ArrayList<Goods>();
	/**
	 * Rows from the last successful fetch; the same list object is handed to the adapter, so
	 * clearing it here also empties the list on screen once notified.
	 */
	private List<Goods> goodsList;
	private double lastSubtotal;
	
	private int cartPageIndex = 1;// 页索引
	private int pageSize = 100;//页大小

	/**
	 * Turns every cart broadcast into a full reload through loadData, which resets the selection
	 * and totals before refetching.
	 */
	private BroadcastReceiver cartReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("chotel.ACTION_CART")) {
				loadData();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getActivity() is attached at this point, so the receiver can be registered on it;
		// onDestroy pairs this with unregisterReceiver.
		registerCartReceiver();
	}

	@Override
	protected View getContentView() {
		CommonUtils.logMessage(">>>>createSuccessView");
		// initViews must run here, because the network callbacks below write to the refresh
		// layout, the total view, the settlement button and the select-all box it looks up.
		View view = CommonUtils.inflateLayout(R.layout.fragment_cart);
		initViews(view);
		return view;
	}

	protected void initViews(View v) {
		refreshLayout = (VpSwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
		refreshLayout.setOnRefreshListener(this);
		settlementButton = (TextView) v.findViewById(R.id.tvSettlement);
		settlementButton.setOnClickListener(this);

		totalPriceView = (TextView) v.findViewById(R.id.tvTotalPrice);// 商品合计

		allCheckBox = (CheckBox) v.findViewById(R.id.cbAll);
		allCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CommonUtils.logMessage(">>>>cbAll");
				// Only a real tap reaches setAllChecked; the code also calls setChecked itself (a
				// row being unticked, the reset in fetchCartList), and without this guard those
				// calls would tick or clear every row.
				if (buttonView.isPressed()) {
					setAllChecked(isChecked);
				}
			}
		});
		
		// The shared onClick sends this id to its default branch; the selection work is done by
		// the checked-change listener above.
		allCheckBox.setOnClickListener(this);
		
		listView = (ListView) v.findViewById(R.id.listView);
		cartAdapter = new CartAdapter();
		listView.setAdapter(cartAdapter);
		listView.setOnItemClickListener(itemClickListener);

	}

	@Override
	protected void loadData() {
		// The loading page is shown first; when offline no request is made and the error page
		// replaces it.
		showLoading();
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			showError();
			return;
		}else {
			fetchCartList();
		}
	}

	private void fetchCartList() {
		// When rows are showing, the list, the selection, the total, the count label and the
		// select-all box are reset together, so no stale selection survives into the reloaded
		// data.
		if (goodsList != null && goodsList.size()>0) {
			goodsList.clear();
			cartAdapter.notifyDataSetChanged();// 适配器持有同一个列表，清空后要通知列表
			selectedGoods.clear();
			totalPrice = 0;
			totalPriceView.setText("￥0.00");
			settlementButton.setText("结算(0)");
			// This is a programmatic change, so the isPressed guard keeps it from calling
			// setAllChecked.
			allCheckBox.setChecked(false); // 总选标记是否选中
		}
		// Only page 1 of up to 100 entries is requested. cartPageIndex is not changed anywhere in
		// this class.
		String param = "?pageIndex=" + cartPageIndex + "&pageSize=" + pageSize;
		StringRequest request = new StringRequest(Request.Method.GET, "https://api.example/api/order/getshoppingcart" + param, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The refresh spinner is stopped on every response path, because onRefresh does
				// not stop it itself.
				refreshLayout.setRefreshing(false);
				showContent();
				if (!TextUtils.isEmpty(response)) {
					CommonUtils.logMessage(">>>" + response);
					ResultData result = JsonParser.fromJson(response, ResultData.class);
					// If the server reports failure, goodsList keeps its old reference, which was
					// cleared above; for example, 3 rows shown before become 0 here, and the empty
					// page is shown.
					if (result.isSuccess()) {
						GoodsData goodsData = JsonParser.fromJson(result.getData(), GoodsData.class);
						goodsList = goodsData.getRows();
					}

					if (goodsList == null || goodsList.size() == 0) {
						showEmpty();
					}else {
						if (goodsList.size() == 0) {
							showEmpty();
						}else {
							// The adapter receives the same list object, so goodsList and the
							// adapter rows stay index-aligned for the item click listener.
							cartAdapter.setGoods(goodsList);
						}
						CommonUtils.logMessage("carts.size()>>>" + goodsList.size());
					}
				} else {
					showError();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				refreshLayout.setRefreshing(false);
				showError();
				if (error != null && error.networkResponse != null) {
					// A 401 asks TokenRefresher for a new token and shows no toast; other statuses
					// show data_fail; an error with no networkResponse is reported as no network.
					if (error.networkResponse.statusCode == 401) {
						TokenRefresher.refreshToken(context);
					} else {
						CommonUtils.showToast(R.string.data_fail);
					}
				} else {
					CommonUtils.showToast(R.string.not_network);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
				return headers;
			}

		};

		MyApplication.getApp().addToRequestQueue(request);
	}
    
	/**
	 * 修改商品数量、加入购物车
	 * @param nums
	 * @param car
	 * @param numView
	 */
	private void changeGoodsNum(final int nums, final Goods car, final TextView numView) {
		// Sends the quantity chosen in the edit dialog as nums, with the row's cartId and goodsId.
		// The row on screen is not updated here; a success reloads the whole cart through the
		// broadcast.
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}
		ProgressHelper.showProgress(context);

		JSONObject para = new JSONObject();
		try {
			para.put("cartId", car.getCartId());
			para.put("goodsId", car.getGoodsId());
			para.put("nums", nums);
			CommonUtils.logMessage(">>>" + para.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example/api/order/addshoppingcart", para, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject object) {
				CommonUtils.logMessage("jsonObject>>>" + object.toString());
				ProgressHelper.dismissProgress();
				if (TextUtils.isEmpty(object.toString())) {
					CommonUtils.showToast(R.string.data_fail);
				} else {
					ResultData result = JsonParser.fromJson(object.toString(), ResultData.class);
					if (result.isSuccess()) {
						context.sendBroadcast(new Intent("chotel.ACTION_CART")); // 重新请求网络刷新购物车
					}
					// The server's message is shown whether the update succeeded or not.
					CommonUtils.showToast(result.getMessage());
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ProgressHelper.dismissProgress();
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == 401) {
						TokenRefresher.refreshToken(context);
					}
				}
				// add_cart_fail is shown for every error, including a 401 after the token refresh
				// has been started.
				CommonUtils.showToast(R.string.add_cart_fail);
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
				return headers;
			}
		};
		MyApplication.getApp().addToRequestQueue(request);
	}

	/**
	 * Deletes one cart row by its cartId passed in the query string; a successful reply triggers
	 * the same broadcast reload used for quantity changes.
	 */
	private void deleteGoods(final Goods goods) {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}
		int number = goods.getNums(); // 数量
		double sellPrice = goods.getSalePrice(); // 售价
		String param = "?cartId=" + goods.getCartId();
		ProgressHelper.showProgress(context);
		StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/api/order/delshoppingcart" + param, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				ProgressHelper.dismissProgress();
				if (!TextUtils.isEmpty(response)) {
					CommonUtils.logMessage("返回结果：" + response);
					ResultData result = JsonParser.fromJson(response, ResultData.class);
					if (result.isSuccess()) {
						context.sendBroadcast(new Intent("chotel.ACTION_CART"));
					}
					CommonUtils.showToast(result.getMessage());
				} else {
					// An empty body counts as a failed delete and does not reload.
					CommonUtils.showToast("数据异常，删除购物车失败");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ProgressHelper.dismissProgress();
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == 401) {
						TokenRefresher.refreshToken(context);
					}
					// Unlike the other requests, a 401 here also shows data_fail after starting
					// the token refresh.
					CommonUtils.showToast(R.string.data_fail);
				} else {
					CommonUtils.showToast(R.string.not_network);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
				return map;
			}
		};
		MyApplication.getApp().addToRequestQueue(request);
	}

	/**
	 * Adds a product to favourites by goodsId; the cart is not reloaded because its contents do
	 * not change.
	 */
	private void collectGoods(final int goodsId) {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
		} else {
			ProgressHelper.showProgress(context);
			JSONObject para = new JSONObject();
			try {
				para.put("goodsId", goodsId);
				CommonUtils.logMessage(">>>" + para.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example/api/order/addfavorites", para, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject jsonObject) {
					CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
					ProgressHelper.dismissProgress();
					if (TextUtils.isEmpty(jsonObject.toString())) {
						CommonUtils.showToast(R.string.data_fail);
					} else {
						ResultData result = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
						CommonUtils.showToast(result.getMessage());
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					ProgressHelper.dismissProgress();
					if (error != null && error.networkResponse != null) {
						if (error.networkResponse.statusCode == 401) {
							TokenRefresher.refreshToken(context);
						}
					}
					CommonUtils.showToast(R.string.data_fail);
				}
			}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
					return headers;
				}

			};
			MyApplication.getApp().addToRequestQueue(request);
		}
	}

	/**
	 * 结算
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSettlement:  
			// With nothing ticked the user gets a prompt and no screen is opened.
			if (selectedGoods.size() == 0) {
				CommonUtils.showToast("请先添加商品进行结算");
				return;
			}
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
				} else {
			        // The ticked goods are copied into their own list, so a later reload that
			        // clears selectedGoods does not change what is put into the bundle.
			        List<Goods> settleGoods = new ArrayList<Goods>();
			        settleGoods.addAll(selectedGoods);
					Intent intent = new Intent(context, OrderSubmitActivity.class);
					// totalamount is the total kept by the check-box listeners, so it matches the
					// figure shown in the total view.
					intent.putExtra("totalamount", totalPrice);
					intent.putExtra("orderMode", 1);
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("products", (ArrayList<? extends Parcelable>) settleGoods);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新数量 小计
	 * 
	 * @param isChecked
	 */
	public void setAllChecked(boolean isChecked) {
		// Rebuilds the selection and total from scratch instead of adjusting them. For example,
		// rows 12.50×2 and 3.00×1 give a total of 28.00 and a count of 3 when ticked, and 0.00 and
		// 0 when unticked.
		totalPrice = 0;
		selectedGoods.clear();
		if (isChecked) {
			CommonUtils.logMessage(">>>>true");
			for (int i = 0; i < goodsList.size(); i++) {
				goodsList.get(i).setIsOk(1);
				selectedGoods.add(goodsList.get(i));
				// Each row adds its sale price times its quantity, summed through
				// AmountCalculator.add.
				totalPrice = AmountCalculator.add(totalPrice, goodsList.get(i).getSalePrice() * goodsList.get(i).getNums());
			}
		} else {
			CommonUtils.logMessage(">>>>false");
			for (int i = 0; i < goodsList.size(); i++) {
				goodsList.get(i).setIsOk(0);
			}
		}
		totalPriceView.setText("￥" + CommonUtils.formatPrice(totalPrice)); // 小计
		// Rebinding sets each row's check box from isOk and may fire the row listener; that
		// listener finds the goods already in selectedGoods and adds nothing twice.
		cartAdapter.notifyDataSetChanged();

		// The count on the settlement button sums quantities, not rows.
		int number = 0;
		for (int i = 0; i < selectedGoods.size(); i++) {
			number += selectedGoods.get(i).getNums();
		}
		settlementButton.setText("结算(" + number + ")");
	}

	/**
	 * Binds cart rows and owns the quantity-edit dialog. tempNumber is the dialog's working
	 * quantity, and goods is the same list object as goodsList.
	 */
	class CartAdapter extends BaseAdapter {
		private int tempNumber;
		private InputMethodManager inputMethodManager;
		private List<Goods> goods;

		public void setGoods(List<Goods> data) {
			this.goods = data;
			notifyDataSetChanged();
		}

		// BaseAdapter接口重写的方法
		@Override
		public int getCount() {
			// Before the first successful fetch there is no list, so the adapter reports zero
			// rows.
			return goods == null ? 0 : goods.size();
		}

		@Override
		public Object getItem(int position) {
			return goods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CommonUtils.logMessage("position>>>" + position);
			final Goods car = (Goods) getItem(position);
			final ViewHolder viewHolder;
			// Listeners are attached only when a row view is first inflated. They read the goods
			// from the view tags at event time, because a recycled view later shows other goods.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_cart, null);
				viewHolder.picView = (ImageView) convertView.findViewById(R.id.ivPic);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
				viewHolder.goodsSnView = (TextView) convertView.findViewById(R.id.tvGoodsSn);
				viewHolder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
				viewHolder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
				viewHolder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.cbOk);
				viewHolder.deleteButton = (Button) convertView.findViewById(R.id.btnDel);
				viewHolder.editButton = (Button) convertView.findViewById(R.id.btnEdit);
				
				viewHolder.numberView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!CommonUtils.isNetworkConnected()) {//网络未连接，Toast提示，并返回
							CommonUtils.showToast(R.string.not_network);
							return;
						}
						Goods car = (Goods) viewHolder.numberView.getTag();
						showEditNumberDialog((TextView) v, car);
					}
				});
				
				// This button stores the row's product as a favourite through collectGoods.
				viewHolder.editButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Goods car = (Goods) viewHolder.numberView.getTag();
						collectGoods(car.getGoodsId());
					}
				});
				
				viewHolder.deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Goods carTemp = (Goods) viewHolder.deleteButton.getTag();
						// Deletion waits for the user to confirm in the dialog.
						new ConfirmDialogBuilder(getActivity()).build().setTitle("确定删除该商品？").setOnConfirmListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteGoods(carTemp);
							}
						}).show();

					}
				});
				
				// Fires for user taps and also when getView rebinds a recycled row with
				// setChecked, so both branches are guarded by a membership test in selectedGoods.
				viewHolder.selectCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						CommonUtils.logMessage("position>>>" + position);
						Goods carTemp = (Goods) viewHolder.selectCheckBox.getTag();
						if (isChecked) {
							carTemp.setIsOk(1);
							// The contains check keeps a rebind from adding the same price twice,
							// e.g. a ticked row scrolled back into a view that was unticked.
							if (!selectedGoods.contains(carTemp)) {
								selectedGoods.add(carTemp);
								totalPrice = AmountCalculator.add(totalPrice, carTemp.getSalePrice() * carTemp.getNums());
							}
							// When every row is ticked, select-all is ticked too; the change is
							// programmatic, so setAllChecked does not run.
							if (selectedGoods.size() == goods.size()) {
								allCheckBox.setChecked(true);
							}
							CommonUtils.logMessage("添加了>>>" + position);
							CommonUtils.logMessage("mCarts.size()>>>" + selectedGoods.size());
							CommonUtils.logMessage("carts.size()>>>" + goods.size());
						} else {
							// Unticking changes totals only for goods that were selected;
							// rebinding an unselected row into a ticked view leaves everything
							// unchanged.
							if (selectedGoods.contains(carTemp)) {
								selectedGoods.remove(carTemp);
								carTemp.setIsOk(0);
								CommonUtils.logMessage("移除了>>>" + position);
								// Any untick clears select-all, and the isPressed guard keeps that
								// from unticking the other rows.
								allCheckBox.setChecked(false);
								CommonUtils.logMessage("mCarts.size()>>>" + selectedGoods.size());
								CommonUtils.logMessage("carts.size()>>>" + goods.size());
								// Subtracts price times the row's current quantity, the same
								// amount that was added when it was ticked.
								totalPrice = AmountCalculator.subtract(totalPrice, carTemp.getSalePrice() * carTemp.getNums());
							}
						}
						totalPriceView.setText("￥" + CommonUtils.formatPrice(totalPrice)); // 小计

						int number = 0;
						for (int i = 0; i < selectedGoods.size(); i++) {
							number += selectedGoods.get(i).getNums();
						}
						settlementButton.setText("结算(" + number + ")");
					}
				});
			
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The tags must be set before setChecked below, because that call can fire the row
			// listener, which reads the tag; set afterwards, it would act on the previous goods
			// shown in this view.
			viewHolder.numberView.setTag(car);//设置Tag，包含了商品信息
			viewHolder.selectCheckBox.setTag(car);//多选框设置Tag，包含了商品信息
			viewHolder.nameView.setText(car.getGoodsName());
			viewHolder.numberView.setText("" + car.getNums());
			viewHolder.goodsSnView.setText("编码："+car.getGoodsSn());
			viewHolder.priceView.setText("￥" + CommonUtils.formatPrice(car.getSalePrice()));
			viewHolder.deleteButton.setTag(car);// 删除按钮，设置Tag，包含了商品信息
			viewHolder.editButton.setTag(car);

			// isOk 0 means unticked; any other value ticks the box.
			if (car.getIsOk() == 0) {
				viewHolder.selectCheckBox.setChecked(false);
			} else {
				viewHolder.selectCheckBox.setChecked(true);
			}
			// Rows without an image URL show the fallback drawable, so a recycled view does not
			// keep an old picture.
			if (!TextUtils.isEmpty(car.getImgDefault())) {
				Glide.with(context.getApplicationContext()).load(car.getImgDefault()).into(viewHolder.picView);
			} else {
				viewHolder.picView.setImageResource(R.drawable.icon_del_b);
			}

			return convertView;
		}

		/**
		 * Opens a quantity editor prefilled from the row's text. The entry is clamped while
		 * typing, and OK either deletes the row or sends the new quantity.
		 */
		private void showEditNumberDialog(final TextView numberText, final Goods goods) {
			LinearLayout	dialogView = (LinearLayout) View.inflate(getActivity(), R.layout.edit_number_dialog, null);
		    final	EditText	numberEdit = (EditText) dialogView.findViewById(R.id.etNumber); 
		    final	Button		reduceButton = (Button) dialogView.findViewById(R.id.btnReduce);
		    final	Button		addButton = (Button) dialogView.findViewById(R.id.btnAdd);
		    
		    numberEdit.setText(numberText.getText().toString());
		    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
		    numberEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// An empty field is left alone so the user can clear it and type again.
					if (TextUtils.isEmpty(numberEdit.getText().toString())) {
						return;
					}
					tempNumber = Integer.valueOf(numberText.getText().toString());
					// Zero is rewritten to 1; setText runs this watcher again with "1".
					if (Integer.valueOf(numberEdit.getText().toString()) == 0) {
						numberEdit.setText("1");
						tempNumber = 1;
						
					}
					
					// The cap is the row's current quantity plus goods.getStoreNum(); for example,
					// row 2 and stock 5 give 7, so typing 9 becomes 7 with a toast.
					int storeNum = Integer.valueOf(numberText.getText().toString()) + goods.getStoreNum();
					if (Integer.valueOf(numberEdit.getText().toString()) > storeNum) {
						numberEdit.setText("" + storeNum);
						CommonUtils.showToast("库存紧张，最多只能买"+ storeNum +"件哦~");
						tempNumber = storeNum;
					}
				}
			});
		    reduceButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(numberEdit.getText())) {
						return;
					}
					// Minus stops at 1 and never goes to zero.
					tempNumber = Integer.valueOf(numberEdit.getText().toString());
					if (tempNumber > 1) {
						tempNumber--;
						numberEdit.setText("" + tempNumber);
					}
				}
			});
		    
		    addButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(numberEdit.getText())) {
						return;
					}
					tempNumber = Integer.valueOf(numberEdit.getText().toString());
					// Plus goes through while goods.getStoreNum() is above zero; the new text then
					// passes afterTextChanged, which clamps it to the row quantity plus stock.
					int storeNum = goods.getStoreNum() + tempNumber;
					if (storeNum > tempNumber) {
						tempNumber++;
						numberEdit.setText("" + tempNumber);
					}else {
						CommonUtils.showToast("库存紧张，最多只能买"+ storeNum +"件哦~");
					}
				}
			});
		    
			// A touch outside does not close the dialog; only OK or Cancel dismisses it and hides
			// the keyboard.
			final Dialog dialog = new Dialog(getActivity(), R.style.AlertDialogStyle);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			
			//获取屏幕尺寸  
	        Display d = getActivity().getWindowManager().getDefaultDisplay();  
	        //获取对话框窗口属性  
	        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();    
	        //宽度设置为屏幕的0.85  
	        lp.width = (int) ( d.getWidth() * 0.85 );   
	        // The width is set to 85% of the display width, e.g. 1080 px gives 918, and is applied
	        // after show() so the window exists.
	        dialog.getWindow().setAttributes(lp);
			
			dialog.getWindow().setContentView(dialogView);
			dialogView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(numberEdit.getText().toString())) {
						return;
					}
					inputMethodManager.hideSoftInputFromWindow(numberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
					dialog.dismiss();
					// An entered 0 goes to deleteGoods instead of a quantity update.
					int number = Integer.valueOf(numberEdit.getText().toString());
					if (number == 0) {
						deleteGoods(goods);
					} else {
						// An unchanged quantity sends no request.
						if (number != goods.getNums()) {
							lastSubtotal = goods.getNums() * goods.getSalePrice();
							changeGoodsNum(number, goods, numberText);
						}
					}
				}
			});
			dialogView.findViewById(R.id.btnCanl).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputMethodManager.hideSoftInputFromWindow(numberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
					dialog.dismiss();
				}
			});
			// Focus is moved into the number field so the user can type at once.
			numberEdit.requestFocus();
			numberEdit.setFocusable(true);
		}
		
		/**
		 * Caches one row's child views so getView does not repeat findViewById on recycled views.
		 */
		class ViewHolder {
			ImageView picView;
			TextView nameView;
			TextView goodsSnView;
			Button deleteButton;
			Button editButton;
			TextView numberView;
			TextView priceView;
			TextView spareView;
			CheckBox selectCheckBox;
		}
	}

	@Override
	public void onRefresh() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			refreshLayout.setRefreshing(false);
			return;
		}else {
			fetchCartList();			
		}
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!CommonUtils.isNetworkConnected()) {
				CommonUtils.showToast(R.string.not_network);
			} else {
				Intent intent = new Intent(context, GoodsInfoActivity.class);
				intent.putExtra("goodsName", goodsList.get(position).getGoodsName());
				intent.putExtra("goodsId", goodsList.get(position).getGoodsId());
				startActivity(intent);
			}
		}
	};

	public void registerCartReceiver() {
		IntentFilter actFilter = new IntentFilter();
		actFilter.addAction("chotel.ACTION_CART");
		if (cartReceiver != null) {
			getActivity().registerReceiver(cartReceiver, actFilter);
		} else {
			CommonUtils.logMessage(">>>广播为空");
		}
	}

	@Override
	protected View getEmptyView() {
		View emptyView = CommonUtils.inflateLayout(R.layout.cart_empty);
		// The empty-cart button sends "czy.ACTION_BACK_CATERY" and finishes every stacked activity
		// except MainActivity.
		emptyView.findViewById(R.id.btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				context.sendBroadcast(new Intent("czy.ACTION_BACK_CATERY"));
				// as the pay-success screen does: the main screen, now on its shop tab, comes to the front
				ActivityStack.getInstance().finishOthers(MainActivity.class);
			}
		});

		return emptyView;
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That exception is caught, and the field is set to null so a second pass
		// skips this block.
		if (cartReceiver != null) {
			try {
				getActivity().unregisterReceiver(cartReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			cartReceiver = null;
		}
		if (goodsList != null) {
			goodsList.clear();
			selectedGoods.clear();
		}
		totalPrice = 0;
		super.onDestroy();
	}

}
