package com.ralmerex.chotel.hotel.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.bean.RoomPrice;
import com.e.a.d;

import java.util.List;

public class RoomPriceAdapter extends com.e.a.a.b<RoomPrice> {

	private Context context;

	public RoomPriceAdapter(Context context, List<RoomPrice> data,
			boolean openLoadMore) {
		super(context, data, openLoadMore);
		this.context = context;
	}

	@Override
	protected void a(d holder, RoomPrice item, int position) {
		// Zero rooms marks a coupon row, shown as a deduction: price 20 gives "-￥" plus the
		// formatted 20. Otherwise the row shows count times unit price.
		if (item.getNums() == 0) {
			holder.a(R.id.tvDate, "优惠券");
			holder.a(R.id.tvPrice, "-￥" + CommonUtils.formatPrice(item.getPrice()));
		}else{
			holder.a(R.id.tvDate, item.getDay()+"  "+item.getNums()+"间");
			holder.a(R.id.tvPrice, item.getNums()+" * ￥" + CommonUtils.formatPrice(item.getPrice()));
		}
	}

	@Override
	protected int a() {
		return R.layout.item_room_price;
	}
}
