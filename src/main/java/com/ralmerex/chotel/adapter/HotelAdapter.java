/*
 * Binds Hotel records to item_recommend_hotel rows through CommonBaseAdapter, showing image,
 * title, score, booking info, minimum price and the hotel's distance from the user. The user's
 * position is parsed from UserPrefs in the constructor, can later be replaced with
 * setUserLocation, and is read by convert on every bind.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.GeoUtil;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.bean.Hotel;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.base.CommonBaseAdapter;

import java.util.List;

/**
 * 用户自动填充item数据（替代了ViewHolder）
 */
public class HotelAdapter extends CommonBaseAdapter<Hotel> {

    private Context context;
    private double longitude;
    private double latitude;

    public HotelAdapter(Context context, List<Hotel> datas, boolean isOpenLoadingAnimation) {
        super(context, datas, isOpenLoadingAnimation);
        this.context = context;
        // Missing values leave the coordinate at 0.0, and non-numeric ones make Double.parseDouble
        // throw out of the constructor.
        if (!TextUtils.isEmpty(UserPrefs.getString("longitude"))) {
            longitude = Double.parseDouble(UserPrefs.getString("longitude"));
        }
        if (!TextUtils.isEmpty(UserPrefs.getString("latitude"))) {
            latitude = Double.parseDouble(UserPrefs.getString("latitude"));
        }
    }

    /**
     * The last fix saved in the preferences is the starting point; this replaces it.
     */
    public void setUserLocation(double longitude, double latitude) {
        // No refresh is triggered, so rows already on screen keep their old distance until they
        // are bound again.
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_recommend_hotel;
    }

    @Override
    protected void convert(ViewHolder holder, Hotel item, int position) {
        ImageLoader.loadImage(context, item.getDefaultImage(), (ImageView) holder.getView(R.id.ivPic));
        holder.setText(R.id.tvHotelName, item.getTitle());

        holder.setText(R.id.tvScore, item.getTotalMark() + "分");
        // The hotel's longitude and latitude go first, then the user's; the branches below treat
        // the result as kilometres.
        double distance = GeoUtil.distance(item.getLng(), item.getLat(), longitude, latitude);
        // Values above 1 are shown in kilometres and the rest in metres: 2.5 shows
        // formatPrice(2.5) with 公里, 0.35 becomes 350 with 米, and exactly 1 shows as 1000 米.
        if (distance > 1) {
            holder.setText(R.id.tvDistance, "距您" + CommonUtils.formatPrice(distance) + "公里");
        } else {
            holder.setText(R.id.tvDistance, "距您" + CommonUtils.formatPrice(distance * 1000) + "米");
        }

        holder.setText(R.id.tvReserve, item.getPreBookingInfo());
        // The minimum price is shown by plain string concatenation, without the formatPrice step
        // used for the distance.
        holder.setText(R.id.tvPrice, item.getMiniPrice() + "");
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        TextView priceText = (TextView) holder.getView(R.id.tvPrice);
        priceText.getPaint().setTypeface(tf);
    }
}
