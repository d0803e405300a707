/*
 * Backs a list of attribute groups. Each row shows an attribute's name above a grid of its values,
 * and each grid gets its own AttrValueAdapter built with that row's index. Taps on values in any
 * grid go to the one listener given here, which receives the pair (attribute row, value index).
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Attr;
import com.ralmerex.chotel.model.AttrValue;
import com.ralmerex.chotel.myview.MyGridView;

import java.util.List;

public class AttrAdapter extends BaseAdapter {

    /**
     * Attribute groups in display order. Null counts as empty, so getCount returns 0 until
     * setAttrs supplies a list.
     */
    private List<Attr> attrs;

    private  Context context;

    /**
     * Shared by every nested value adapter created in getView. It is passed on and never called
     * from this class.
     */
    private AttrValueAdapter.OnAttrSelectListener listener;

    public AttrAdapter(Context context, AttrValueAdapter.OnAttrSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setAttrs(List<Attr> attrs) {
        this.attrs = attrs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (attrs == null) {
            return 0;
        }
        return attrs.size();
    }

    @Override
    public Object getItem(int position) {
        if (attrs == null) {
            return null;
        }
        return attrs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.shaixuan_pop_item, null, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvType);

            holder.gridView = (MyGridView) convertView.findViewById(R.id.gridView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        if(holder.gridView != null) {
            // An empty or null name hides the heading rather than leaving a blank line above the
            // grid.
            if(!TextUtils.isEmpty(attrs.get(i).getAttr_name())) {
                holder.nameView.setText(attrs.get(i).getAttr_name());
                holder.nameView.setVisibility(View.VISIBLE);
            }else{
                holder.nameView.setVisibility(View.GONE);
            }

            List<AttrValue> attrValues = attrs.get(i).getAttrValues();
            // A new adapter is made on each bind, with i as its attribute index. For example, a
            // tap on the third value of row 1 reaches the listener as onSelect(1, 2).
            AttrValueAdapter adapter = new AttrValueAdapter(context, attrValues, i, listener);
            holder.gridView.setAdapter(adapter);
        }

        return convertView;
    }

    private class ViewHolder{
        MyGridView gridView;
        TextView nameView;
    }


}
