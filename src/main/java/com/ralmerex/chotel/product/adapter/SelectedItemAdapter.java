/*
 * Single-choice list of strings. The row whose index equals selected gets a selected label and a
 * visible check icon; every other row hides the icon. selected starts at -1, so no row is marked
 * until setSelected is called.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerex.chotel.R;

public class SelectedItemAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    private int selected = -1;

    public SelectedItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Neither setter calls notifyDataSetChanged, so a list already on screen shows the change only
     * after the caller refreshes it.
     */
    public void setItems(String[] items) {
        this.items = items;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the array directly, so it relies on setItems having supplied one.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class ViewHolder {
        ImageView icon;
        TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.selected_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivDg);
            holder.label = (TextView) convertView.findViewById(R.id.tvModel);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(items[position]);
        // Both branches set the state because recycled rows keep the previous row's selection and
        // icon.
        if (position == selected) {
            holder.label.setSelected(true);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.label.setSelected(false);
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
