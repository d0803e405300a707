/*
 * Fills rows with a category's name and picture from a list given through setCategories, using the
 * view-holder pattern so recycled rows skip inflation and view lookups. Empty names and empty
 * image paths fall back to a fixed label and a gray color, so no row keeps content from a category
 * it showed before.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.model.Category;

import java.util.List;

/**
 * 描述: 自定义的类别适配器
 */
public class CategoryAdapter extends BaseAdapter {
    private Context context;
    private List<Category> categories;

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list and triggers a redraw in one step; passing null makes getCount return 0,
     * so nothing is shown.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //获取节点数据
        CommonUtils.logMessage("position>>>>" + position);
        // Logs how many children the parent currently holds next to the position, for tracing how
        // often rows are rebuilt.
        CommonUtils.logMessage("Cposition>>>>" + parent.getChildCount());
        final Category category = (Category) getItem(position);
        CategoryViewHolder holder;
        // A row is inflated from chilcate_item only when there is nothing to recycle; its two
        // views are kept in a holder on the view's tag, and the else branch reads them back.
        if (convertView == null) {
            holder = new CategoryViewHolder();
            convertView = CommonUtils.inflateLayout(R.layout.chilcate_item);
            holder.textView = (TextView) convertView.findViewById(R.id.tvCate);
            holder.imageView = (ImageView) convertView.findViewById(R.id.ivPic);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        //分类名称
        if (!TextUtils.isEmpty(category.getCateName())) {
            holder.textView.setText(category.getCateName());
        } else {
            holder.textView.setText("无类别名称");
        }
        //分类图片
        if (!TextUtils.isEmpty(category.getCateImage())) {
            ImageLoader.loadImage(context, category.getCateImage(), holder.imageView);
        } else {
            holder.imageView.setImageResource(R.color.gray_pressed);
        }
        return convertView;
    }

    /**
     * 类别的viewHolder 类
     */
    class CategoryViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
