/*
 * Shows Address items to pick from, with a name, a phone number, a joined address line and a badge
 * on the default address; the row's edit icon calls edit on the hosting context as EditAddress.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.model.EditAddress;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class SelectAddressAdapter extends CommonBaseAdapter<Address> {

    private Context context;
    private EditAddress editAddress;


    /**
     * The context must implement EditAddress, or the cast throws ClassCastException.
     */
    public SelectAddressAdapter(Context context, List<Address> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
        editAddress = (EditAddress) context;
    }


    @Override
    protected void convert(ViewHolder holder, final Address item, int position) {
        holder.setText(R.id.tvRealName, item.getShipName());
        holder.setText(R.id.tvMobile, item.getMobile());
        // The four address parts are joined with no separators, and any null or empty part is
        // dropped, as in EditAddressAdapter.
        String addressDesc = "";
        if (!TextUtils.isEmpty(item.getProvinceName()))
            addressDesc = item.getProvinceName();
        if (!TextUtils.isEmpty(item.getCityName()))
            addressDesc += item.getCityName();
        if (!TextUtils.isEmpty(item.getRegionName()))
            addressDesc += item.getRegionName();
        if (!TextUtils.isEmpty(item.getAddress()))
            addressDesc += item.getAddress();
        holder.setText(R.id.tvAddress, addressDesc);
        // Only isDefault 0 hides the badge; any other value shows it.
        if (item.getIsDefault() == 0)
            holder.getView(R.id.tvDefault).setVisibility(View.GONE);
        else
            holder.getView(R.id.tvDefault).setVisibility(View.VISIBLE);
        // Only ivEdit gets a handler here; this adapter does not handle clicks on the rest of the
        // row.
        holder.setOnClickListener(R.id.ivEdit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAddress.edit(item);
            }
        });
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_select_address;
    }

}
