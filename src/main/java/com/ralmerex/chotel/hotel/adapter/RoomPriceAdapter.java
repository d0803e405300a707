/*
 * Binds price breakdown rows. An entry with a room count of zero is shown as a coupon deduction
 * with a minus sign; any other entry shows its day and room count with the count times the
 * formatted unit price.
 */
package com.ralmerex.chotel.hotel.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.bean.RoomPrice;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.base.CommonBaseAdapter;

import java.util.List;

public class RoomPriceAdapter extends CommonBaseAdapter<RoomPrice> {

	private Context context;

	public RoomPriceAdapter(Context context, List<RoomPrice> data,
			boolean openLoadMore) {
		super(context, data, openLoadMore);
		this.context = context;
	}

	@Override
	protected void convert(ViewHolder holder, RoomPrice item, int position) {
		if (item.getNums() == 0) {
			holder.setText(R.id.tvDate, "优惠券");
			holder.setText(R.id.tvPrice, "-￥" + CommonUtils.formatPrice(item.getPrice()));
		}else{
			holder.setText(R.id.tvDate, item.getDay()+"  "+item.getNums()+"间");
			// For example, 2 rooms at a price of 300 reads "2 * ￥" followed by the formatted 300.
			holder.setText(R.id.tvPrice, item.getNums()+" * ￥" + CommonUtils.formatPrice(item.getPrice()));
		}
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.item_room_price;
	}
}
