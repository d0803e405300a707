/*
 * Binds each hotel booking to an order row showing hotel and room name, state, stay dates, nights,
 * room count and the formatted total. The pay button hands the booking's id and total to an
 * OnOrderPayListener, which must be set through setPayListener before any tap. The booking's pay
 * flag decides whether the bottom bar is shown.
 */
package com.ralmerex.chotel.hotel.adapter;

import android.content.Context;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.bean.Booking;
import com.ralmerex.chotel.model.OnOrderPayListener;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.base.CommonBaseAdapter;

import java.util.List;

public class BookingAdapter extends CommonBaseAdapter<Booking> {
	private Context context;
	private OnOrderPayListener payListener;
	
	public BookingAdapter(Context context, List<Booking> data, boolean openLoadMore) {
		super(context, data, openLoadMore);
		this.context = context;
	}
	
	public void setPayListener(LoadPageFragment fragment){
		// The cast throws ClassCastException at once if the fragment does not implement
		// OnOrderPayListener.
		this.payListener = (OnOrderPayListener)fragment;
	}


	@Override
	protected void convert(ViewHolder holder, final Booking item, final int position) {
		holder.setText(R.id.tvHotelTitle, item.getHotelTitle()+"");
		holder.setText(R.id.tvRoomName, item.getRoomName()+"");
		holder.setText(R.id.tvStateName, item.getOrderStateName()+"");
		holder.setText(R.id.tvDate, item.getInDate()+"至"+item.getOutDate());
		holder.setText(R.id.tvRoomDescription, item.getDay()+"晚  "+item.getRoomNum()+"间 ");
		holder.setText(R.id.tvPrice, "￥"+CommonUtils.formatPrice(item.getTotalAmount()));
		holder.setOnClickListener(R.id.btnLjfk, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//订单支付
				CommonUtils.logMessage(">>>点击了"+position);
				// Uses the id and total of the item captured as final when this row was bound, not
				// whatever the row shows later.
				payListener.orderPay(item.getBookingId(), item.getTotalAmount());
			}
		});
		// Both branches set visibility because rows are reused; an isPay of 0 hides the bottom bar
		// and any other value shows it.
		if(item.getIsPay() == 0){
			holder.getView(R.id.llBottom).setVisibility(View.GONE);
		}else{
			holder.getView(R.id.llBottom).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.item_hotel_order;
	}
}
