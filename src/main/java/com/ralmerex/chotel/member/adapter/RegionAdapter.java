package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.model.Region;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * Row adapter for choosing a region. The hosting context must implement ItemClickListener,
 * otherwise the constructor throws ClassCastException.
 */
public class RegionAdapter extends b<Region> {

    private Context context;
    private ItemClickListener itemClickListener;

    public RegionAdapter(Context context, List<Region> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
        itemClickListener = (ItemClickListener) context;
    }


    @Override
    protected void a(d holder, final Region item, final int position) {
        holder.a(R.id.tvRegionName, item.getRegionName());
        // The whole row is clickable. The listener gets the clicked view and the position captured
        // at bind time.
        holder.a(R.id.rlRegion, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, position);
            }
        });

    }


    @Override
    protected int a() {
        return R.layout.item_address_region;
    }

}
