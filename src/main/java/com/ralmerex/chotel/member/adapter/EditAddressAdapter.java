/*
 * Lists Address items with a name, a phone number and a joined address line, and lets each row set
 * the default, edit or delete. Every action is handed to the hosting context as an EditAddress,
 * and deletion first asks for confirmation in a dialog.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.model.EditAddress;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class EditAddressAdapter extends CommonBaseAdapter<Address> {

    private Context context;
    private EditAddress editAddress;


    /**
     * The context must also implement EditAddress, or the cast throws ClassCastException.
     */
    public EditAddressAdapter(Context context, List<Address> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
        editAddress = (EditAddress) context;
    }


    @Override
    protected void convert(ViewHolder holder, final Address item, int position) {
        holder.setText(R.id.tvRealName, item.getShipName());
        holder.setText(R.id.tvMobile, item.getMobile());
        // Province, city, region and street are joined with no separator, and any part that is
        // null or empty is skipped; for example province "P", an empty city, region "R" and street
        // "S" give "PRS".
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
        // Held as final so the click handler below can read the box's state after the tap.
        final CheckBox checkBox = (CheckBox) holder.getView(R.id.cbDefault);
        // isDefault 0 means not default; any other value, not only 1, shows the checked state, the
        // other label and the other text colour.
        if (item.getIsDefault() == 0) {
            checkBox.setChecked(false);
            holder.setText(R.id.cbDefault, "设为默认");
            checkBox.setTextColor(0xff666666);
        } else {
            checkBox.setChecked(true);
            holder.setText(R.id.cbDefault, "默认地址");
            checkBox.setTextColor(0xffd43b33);
        }
        // A CompoundButton toggles its checked state before it calls the click listener, so
        // isChecked here is the new state. That state is copied into the item as 1 or 0, and the
        // whole item is passed to setDefault.
        holder.setOnClickListener(R.id.cbDefault, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    item.setIsDefault(1);
                } else {
                    item.setIsDefault(0);
                }
                editAddress.setDefault(item);
            }
        });
        // The edit button and the rlEdit area both start the same edit action for this item.
        holder.setOnClickListener(R.id.btnEdit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAddress.edit(item);
            }
        });
        holder.setOnClickListener(R.id.rlEdit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAddress.edit(item);
            }
        });
        holder.setOnClickListener(R.id.btnDel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delete runs only from the dialog's confirm listener, so the item is removed only
                // after the user confirms.
                new ConfirmDialogBuilder(context).build()
                        .setTitle("确定删除该地址？")
                        .setOnConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editAddress.delete(item);
                            }
                        })
                        .show();
            }
        });
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_address;
    }

}
