/*
 * Backs a photo picker grid: position 0 is a fixed entry inflated from ps_img_item, and positions
 * 1 onward show the CustomGallery items from setItems, each at items index position - 1. Taps go
 * through toggleSelection, which keeps each item's selected flag, the selectedItems list and
 * selectedCount in step, enforces maxCount and reports the new count to the
 * OnSelectChangeListener, which the constructing Context must implement or the constructor's cast
 * throws. selectAll changes the same three pieces of state in bulk.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.model.CustomGallery;
import com.ralmerex.chotel.myview.MyGridView;

import java.io.File;
import java.util.ArrayList;

/**
 * 描述:gallery适配器
 */
public class GalleryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CustomGallery> items = new ArrayList<CustomGallery>();
    private LayoutInflater inflater;
    private boolean multiMode = false;
    private int selectedCount = 0;
    /**
     * Upper limit checked by toggleSelection; it starts at 0, so until setMaxCount is called the
     * very first selection attempt already meets the limit and is refused.
     */
    private int maxCount;
    private ArrayList<CustomGallery> selectedItems = new ArrayList<CustomGallery>();
    private OnSelectChangeListener listener;

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public GalleryAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listener = (OnSelectChangeListener) context;
    }

    @Override
    public int getCount() {
        // One extra slot for the fixed entry at position 0; an empty list still yields a count of
        // 1.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Maps an adapter position to a list index by subtracting the leading entry, so position 3
     * returns items.get(2).
     */
    public CustomGallery getItemAt(int position) {
        return items.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 全选
     */
    public void selectAll(boolean flag) {
        // selectedItems is rebuilt from scratch so it matches the flags exactly; with flag false
        // it ends empty and selectedCount becomes 0. The listener is not notified here.
        selectedItems.clear();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(flag);
            if (flag) {
                selectedItems.add(items.get(i));
            }
        }
        selectedCount = selectedItems.size();
        notifyDataSetChanged();
    }

    /**
     * 是否全选
     */
    public boolean isAllSelected() {
        // An empty list counts as all selected, since no unselected item is found.
        boolean isAllSelected = true;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSelected()) {
                isAllSelected = false;
                return isAllSelected;
            }
        }
        return isAllSelected;
    }

    /**
     * 是否有选中
     */
    public boolean hasSelected() {
        boolean flag = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                flag = true;
                return flag;
            }
        }
        return flag;
    }


    /**
     * 已经选中的图片
     */
    public ArrayList<CustomGallery> getSelectedItems() {

        // Hands out the adapter's own list, so later selection changes show up in it and any
        // change the caller makes alters the adapter's state.
        return selectedItems;
    }

    public void setItems(ArrayList<CustomGallery> customGalleries) {
        try {
            // If addAll throws, for example on a null argument, the exception is printed, the list
            // stays empty and the refresh below still runs; selectedItems and selectedCount are
            // left as they were.
            items.clear();
            items.addAll(customGalleries);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * 选择改变
     */
    public void toggleSelection(View view, int pos) {
        GalleryViewHolder holder;
        // pos arrives as an adapter position and is turned into a list index here, so it must be
        // at least 1.
        pos = pos - 1;
        if (items.get(pos).isSelected()) {
            items.get(pos).setSelected(false);
            selectedCount--;
            selectedItems.remove(items.get(pos));
        } else {
            // At the limit the tap is refused with a toast, and the method returns before the
            // listener or the view is touched; with maxCount 9 and 9 selected, a tenth tap only
            // shows the message.
            if (selectedCount == maxCount) {
                CommonUtils.showToast("本次你最多只能选择" + maxCount + "张图片~");
                return;
            } else {
                items.get(pos).setSelected(true);
                selectedCount++;
                selectedItems.add(items.get(pos));
            }
        }
        listener.onSelectChanged(selectedCount);
        // Only the tapped view's indicator is updated, with no notifyDataSetChanged, so the view
        // passed in must be an image row whose tag holds a GalleryViewHolder.
        holder = (GalleryViewHolder) view.getTag();
        holder.selectedView.setSelected(items.get(pos).isSelected());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder = null;
        CommonUtils.logMessage("position>>>>" + position);
        int type = getItemViewType(position);
        //1：普通图片条目
        if (type == 1) {
            boolean skipRebind;
            // When the parent is a MyGridView, its skipRebind field decides whether an existing
            // image row is returned as it is, skipping the image load and indicator update below.
            if (parent instanceof MyGridView) {
                //如果条目可重用，直接返回该条条目
                skipRebind = ((MyGridView) parent).skipRebind;
            } else {
                //重用标志
                skipRebind = false;
            }
            if (convertView != null && skipRebind) {
                return convertView;
            }
        }
        // The fixed entry at position 0 gets no holder and no binding; only image rows build a
        // GalleryViewHolder and store it in the tag.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.ps_img_item, null);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.gallery_item, null);
                    holder = new GalleryViewHolder();
                    holder.imageView = (ImageView) convertView
                            .findViewById(R.id.imgQueue);
                    holder.selectedView = (ImageView) convertView
                            .findViewById(R.id.imgQueueMultiSelected);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            if (type == 1) {
                holder = (GalleryViewHolder) convertView.getTag();
            }
        }
        if (type == 1) {
            CommonUtils.logMessage(">>>" + items.get(position - 1).getSdcardPath());
            // Each item is loaded as a local file from its sdcard path, and thumbnail(0.01F) first
            // shows a copy at 1% of full size while the full image decodes.
            File imageFile = new File(items.get(position - 1).getSdcardPath());
            //采用缩略比例0.01的图像做为占位图
            Glide.with(context).load(imageFile).thumbnail(0.01F).into(holder.imageView);

            // The indicator is synced with the item's flag only in multi mode; otherwise a
            // recycled row keeps whatever indicator state it had.
            if (multiMode) {
                holder.selectedView.setSelected(items.get(position - 1).isSelected());
            }
            if (position == 0) {
                holder.imageView.setBackgroundResource(R.drawable.ps_img_selector);
                holder.selectedView.setVisibility(View.GONE);
            } else {
                holder.selectedView.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }

    /**
     * 清空数据
     */
    public void clear() {
        // Only items is emptied; selectedItems and selectedCount keep their values.
        items.clear();
        notifyDataSetChanged();
    }

    public void release() {
    }

    /**
     * 选择改变监听
     */
    public interface OnSelectChangeListener {
        void onSelectChanged(int selectedCount);
    }

    public class GalleryViewHolder {
        //图片
        ImageView imageView;
        //选择按钮
        ImageView selectedView;
    }

}
