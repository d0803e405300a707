/*
 * Shows the descriptive sections of one hotel (traffic, nearby spots, equipment, service, notices
 * and phone) from the Hotel object passed in the launching intent.
 */
package com.ralmerex.chotel.hotel;

import android.text.TextUtils;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.Hotel;

/**
 * 酒店介绍
 *
 */
public class HotelIntroduceActivity extends TitleBarActivity {
    private TextView trafficText;
    private TextView aroundText;
    private TextView equipmentText;
    private TextView serviceText;
    private TextView noticeText;
    private TextView telText;

    private Hotel hotel;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_hotel_introduce);
    }

    @Override
    protected void initData() {
        titleView.setText("酒店介绍");
        trafficText = (TextView) findViewById(R.id.tvTraffic);
        aroundText = (TextView) findViewById(R.id.tvAroundspots);
        equipmentText = (TextView) findViewById(R.id.tvEquipment);
        serviceText = (TextView) findViewById(R.id.tvService);
        noticeText = (TextView) findViewById(R.id.tvNotice);
        telText = (TextView) findViewById(R.id.tvMobile);
        fillHotelInfo();
    }

    private void fillHotelInfo(){
        // Reads the Parcelable extra "hotel"; if it is absent, every field keeps the text from the
        // layout.
        hotel = getIntent().getExtras().getParcelable("hotel");
        if(hotel != null){
            trafficText.setText(hotel.getTraffic());
            aroundText.setText(hotel.getAroundspots());
            equipmentText.setText(hotel.getEquipment());
            serviceText.setText(hotel.getService());
            noticeText.setText(hotel.getNotice());
            // The phone number is written only when non-empty, so an empty value leaves the
            // layout's default text in place.
            if (!TextUtils.isEmpty(hotel.getTelPhone())){
                telText.setText(hotel.getTelPhone());
            }
        }
    }
}
