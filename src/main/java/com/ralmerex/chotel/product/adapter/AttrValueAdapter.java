/*
 * Fills one attribute's grid of value labels. Highlighting comes entirely from each AttrValue's
 * own select flag. A tap only reports the attribute index given at construction and the tapped
 * value's index to the listener; the adapter changes no flag itself.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.AttrValue;

import java.util.List;

public class AttrValueAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Index of the owning attribute row in the outer list, not a value index. getView's own
	 * position parameter shadows it, so the click handler names it as
	 * AttrValueAdapter.this.position.
	 */
	private int position;

	private int selectedPosition = -1;

	private OnAttrSelectListener listener;

	private List<AttrValue> attrValues;

	private class ViewHolder{
		TextView label;
	}

	public AttrValueAdapter(Context context, List<AttrValue> attrValues, int position, OnAttrSelectListener listener) {
		this.context = context;
		this.attrValues = attrValues;
		this.position = position;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		if (attrValues == null) {
			return 0;
		}
		return attrValues.size();
	}

	@Override
	public Object getItem(int position) {
		if (attrValues == null) {
			return null;
		}
		return attrValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AttrValue attrValue = attrValues.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.goods_shuaixuan_item, null, false);
			//初始化TextView
			holder.label = (TextView) convertView.findViewById(R.id.tvModel);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Tags the label with its current value, so code that holds only the view can reach the
		// bound AttrValue.
		holder.label.setTag(attrValue);

		if(attrValues != null){
			// Selection is set in both branches because a recycled label keeps the state of the
			// row it showed before.
			if(attrValues.get(position).isSelect()){
				holder.label.setSelected(true);
			}else{
				holder.label.setSelected(false);
			}
			if(holder.label != null){
				holder.label.setText(attrValues.get(position).getAttr_value());
				holder.label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSelect(AttrValueAdapter.this.position, position);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * attrPosition is the outer attribute row index; valuePosition is the index within that row's
	 * value list.
	 */
	public interface OnAttrSelectListener {
		void onSelect(int attrPosition, int valuePosition);
	}
}
