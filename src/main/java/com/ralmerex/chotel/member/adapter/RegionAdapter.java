/*
 * Lists Region names and forwards a tap on a row's rlRegion view to the hosting context through
 * ItemClickListener.onItemClick, passing the tapped view and the bound position.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.model.Region;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class RegionAdapter extends CommonBaseAdapter<Region> {

    private Context context;
    private ItemClickListener itemClickListener;

    /**
     * The context must implement ItemClickListener, otherwise this cast throws ClassCastException.
     */
    public RegionAdapter(Context context, List<Region> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
        itemClickListener = (ItemClickListener) context;
    }


    @Override
    protected void convert(ViewHolder holder, final Region item, final int position) {
        holder.setText(R.id.tvRegionName, item.getRegionName());
        holder.setOnClickListener(R.id.rlRegion, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the position is reported, not the Region, so the listener has to look up
                // the item in its own list.
                itemClickListener.onItemClick(v, position);
            }
        });

    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_address_region;
    }

}
