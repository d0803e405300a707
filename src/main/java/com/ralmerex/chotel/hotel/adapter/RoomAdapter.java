/*
 * Binds each room type of a hotel to a row: name, cancel rule, breakfast, a description built from
 * area, style, computer and floor, stock, price and a cover picture. The constructor casts the
 * given context to OnSubmitListener and HotelRoomListener, so the host must implement both. The
 * reserve button passes the room to the first listener, and a tap on the picture passes all of the
 * room's image URLs to the second.
 */
package com.ralmerex.chotel.hotel.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.model.HotelRoomListener;
import com.ralmerex.chotel.model.OnSubmitListener;
import com.ralmerex.chotel.model.Room;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.base.CommonBaseAdapter;

import java.util.List;

public class RoomAdapter extends CommonBaseAdapter<Room> {

	private Context context;
	private OnSubmitListener submitListener;
	private HotelRoomListener roomListener;

	public RoomAdapter(Context context, List<Room> data, boolean openLoadMore) {
		super(context, data, openLoadMore);
		this.context = context;
		// A context that lacks either interface makes construction fail with ClassCastException.
		this.submitListener = (OnSubmitListener) context;
		this.roomListener = (HotelRoomListener)context;
	}

	@Override
	protected void convert(ViewHolder holder, final Room item, int position) {
		holder.setText(R.id.tvRoomName, item.getRoomName() + "");
		holder.setText(R.id.tvCancelType, item.getCancelType() + "");
		//房型图集
		if(item.getImageList() != null && item.getImageList().size() > 0){
			holder.setText(R.id.tvPics, item.getImageList().size()+"张");
			ImageLoader.loadImage(context, item.getImageList().get(0).getImage(),(ImageView) holder.getView(R.id.ivPic));
			holder.getView(R.id.tvPics).setVisibility(View.VISIBLE);
		}else{
			// A reused row drops the picture of the room it showed before.
			Glide.clear(holder.getView(R.id.ivPic));
			holder.getView(R.id.tvPics).setVisibility(View.GONE);
		}
		holder.setText(R.id.tvBreakFirst, item.getBreakfast() + "");
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if(!TextUtils.isEmpty(item.getRoomArea())){
			// When the area holds "m2", every "m2" is removed from the text and one styled "m2" is
			// appended, so "35m2" shows as "35" followed by m with a half-size superscript 2.
			if(item.getRoomArea().contains("m2")){
				SpannableString str = new SpannableString("m2");
				// The span range 1 to 2 covers only the "2", leaving the "m" unstyled.
				str.setSpan(new RelativeSizeSpan(0.5f), 1,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new SuperscriptSpan(), 1, 2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.append(item.getRoomArea().replace("m2", ""));
				builder.append(str);
			}else{
				builder.append(new SpannableString(item.getRoomArea()+""));
			}
		}
		// Each further part is prefixed with two spaces and empty or null parts are skipped, so a
		// row with only a floor starts with those two spaces.
		if(!TextUtils.isEmpty(item.getRoomStyle()))
			builder.append(new SpannableString("  "+item.getRoomStyle()));
		if(!TextUtils.isEmpty(item.getComputer()))
			builder.append(new SpannableString("  "+item.getComputer()));
		if(!TextUtils.isEmpty(item.getRoomFloor()))
			builder.append(new SpannableString("  "+item.getRoomFloor()));
		TextView mTvRoomDesc = (TextView)holder.getView(R.id.tvRoomDescription);
		mTvRoomDesc.setText(builder);

		// A stock of zero or less marks the room as sold out and hides its button. The else branch
		// restores both enabled state and visibility, because a recycled row may come from a
		// sold-out room.
		if (item.getStockNum() <= 0) {
			holder.setText(R.id.tvStockNum, "已定完");
			holder.getView(R.id.btnReservation).setEnabled(false);
			holder.getView(R.id.btnReservation).setVisibility(View.GONE);
		} else {
			holder.getView(R.id.btnReservation).setEnabled(true);
			holder.getView(R.id.btnReservation).setVisibility(View.VISIBLE);
			holder.setText(R.id.tvStockNum,"房间仅剩" + item.getStockNum() + "间，请火速预订哦！");
		}
		holder.setText(R.id.tvPrice, item.getPrice() + "");
		// A bold sans-serif typeface is set on the price view's paint on every bind.
		Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		TextView tvTemp = (TextView) holder.getView(R.id.tvPrice);
		tvTemp.getPaint().setTypeface(typeface);
		holder.setOnClickListener(R.id.btnReservation, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitListener.onSubmitHotel(item);
			}
		});

		holder.setOnClickListener(R.id.ivPic, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A room without images ignores the tap; otherwise the URLs are copied in list
				// order, so the first one is the cover.
				if(item.getImageList() != null && item.getImageList().size() > 0){
					String[] imgs = new String[item.getImageList().size()];
					for(int i=0; i<item.getImageList().size();i++){
						imgs[i] = item.getImageList().get(i).getImage();
					}
					roomListener.onPictureView(imgs);
				}
			}
		});
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.item_hotel_room;
	}
}
