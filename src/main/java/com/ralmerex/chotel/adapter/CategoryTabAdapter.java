/*
 * Shows parent category names as a tab list in which one row is highlighted. setCategories stores
 * the list together with the id of the selected category, and getView compares each row against
 * that id, marking the match as selected on the bg_default color and every other row as unselected
 * on white.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.model.Category;

import java.util.List;

/**
 * 描述: ListView 高亮状态的适配器
 */
public class CategoryTabAdapter extends BaseAdapter {
    private Context context;
    private List<Category> categories;
    /**
     * Id of the highlighted category; 0 means none was chosen, and then the first row is
     * highlighted instead.
     */
    private int selectedCateId;

    public CategoryTabAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list and the selected id change together before the redraw, so the highlight is never
     * computed against a list it does not belong to.
     */
    public void setCategories(List<Category> categories, int cateId) {
        selectedCateId = cateId;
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
        final Category category = (Category) getItem(position);
        ParentCategoryViewHolder holder;
        if (convertView == null) {
            holder = new ParentCategoryViewHolder();
            convertView = CommonUtils.inflateLayout(R.layout.item_cate_parent);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvModel);
            convertView.setTag(holder);
        } else {
            holder = (ParentCategoryViewHolder) convertView.getTag();
        }
        //分类名称
        if (!TextUtils.isEmpty(category.getCateName())) {
            holder.nameText.setText(category.getCateName());
        } else {
            holder.nameText.setText("无类别名称");
        }

        // Example: setCategories(list, 0) highlights position 0, while setCategories(list, 7)
        // highlights the row whose getCateId() is 7, and if no row has id 7 no row is highlighted.
        if (selectedCateId == 0 && position == 0) {
            holder.nameText.setSelected(true);
            holder.nameText.setBackgroundResource(R.color.bg_default);
        } else if (selectedCateId == category.getCateId()) {
            holder.nameText.setSelected(true);
            holder.nameText.setBackgroundResource(R.color.bg_default);
        } else {
            holder.nameText.setSelected(false);
            holder.nameText.setBackgroundResource(R.color.white);
        }
        return convertView;
    }

    /**
     * 父级分类的viewHolder 类
     */
    class ParentCategoryViewHolder {
        TextView nameText;
    }
}
