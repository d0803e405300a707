/*
 * Shows a header cell followed by the chosen images in a grid that supports deleting and drag
 * reordering. Position 0 is the header with the chosen count and totalCount, and positions 1
 * onward map to images at index position - 1. Each image row has a delete button that reports to
 * the OnDeleteListener, which the constructing Context must implement, before the image is
 * removed. During a drag, hideView, onItemMoved and showView work together: the row at
 * hiddenPosition is drawn as GONE, onItemMoved reorders the list and moves the hidden slot to the
 * drop target, and showView clears it.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.bean.ImageBean;

import java.io.File;
import java.util.List;

public class ImageChoiceAdapter extends BaseAdapter {

    private Context context;
    private List<ImageBean> images;
    private OnDeleteListener listener;
    /**
     * -1 means no row is hidden; any other value hides the image row at that adapter position.
     */
    private int hiddenPosition = -1;
    private int totalCount;

    public void setImages(List<ImageBean> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<ImageBean> getImages() {
        return images;
    }

    public ImageChoiceAdapter(Context context) {
        this.context = context;
        this.listener = (OnDeleteListener) context;
    }

    @Override
    public int getCount() {
        //+1 为首个计数条目
        return images == null ? 1 : (1 + images.size());
    }

    /**
     * Returns null for the header position, so getItem callers must expect null at position 0.
     */
    public ImageBean getImageBean(int position) {
        return position == 0 ? null : images.get(position - 1);
    }

    @Override
    public Object getItem(int position) {
        return getImageBean(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChoiceViewHolder viewHolder;
        int itemType = getItemViewType(position);
        ImageBean image = getImageBean(position);
        if (convertView == null) {
            viewHolder = new ChoiceViewHolder();
            switch (itemType) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_choice_img, null);
                    viewHolder.choiceNumText = (TextView) convertView.findViewById(R.id.tvChoiceNum);
                    viewHolder.totalText = (TextView) convertView.findViewById(R.id.tvTotal);
                    // totalCount is read only when the header is inflated, so a recycled header
                    // keeps the total it was created with.
                    viewHolder.totalText.setText(totalCount + "");
                    convertView.setTag(viewHolder);
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.gallery_item, null);
                    viewHolder.thumbView = (ImageView) convertView.findViewById(R.id.imgQueue);
                    viewHolder.selectedView = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
                    viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.ivDel);
                    viewHolder.deleteView.setVisibility(View.VISIBLE);
                    // One listener is attached per inflated row and finds its image through the
                    // button's tag, which is reset on every bind below, so a recycled row deletes
                    // the image it currently shows.
                    viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageBean image = (ImageBean) v.getTag();
                            // onDelete runs while the image is still in images; removal and the
                            // redraw follow it.
                            listener.onDelete(image);
                            images.remove(image);
                            notifyDataSetChanged();
                        }
                    });
                    convertView.setTag(viewHolder);
                    break;
            }
        } else {
            viewHolder = (ChoiceViewHolder) convertView.getTag();
        }
        //1：普通图片条目
        if (itemType == 1) {
            viewHolder.deleteView.setTag(image);
            try {
                // With an empty detail picture the thumpic path is loaded as a local File with a
                // 1% thumbnail placeholder; otherwise the same thumpic string is handed to Glide
                // directly. Exceptions are printed so binding continues.
                if (TextUtils.isEmpty(images.get(position - 1).getDetailpic())) {
                    File imageFile = new File(images.get(position - 1).getThumpic());
                    //采用缩略比例0.01的图像做为占位图
                    Glide.with(context).load(imageFile).thumbnail(0.01F).into(viewHolder.thumbView);
                } else {
                    Glide.with(context).load(images.get(position - 1).getThumpic()).into(viewHolder.thumbView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (position != hiddenPosition) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                // 拖动时放下的位置不显示
                convertView.setVisibility(View.GONE);
            }
            // The view id is set to the adapter position on each bind, so a recycled view always
            // carries its current position.
            convertView.setId(position);
        } else {
            CommonUtils.logMessage("pp>>" + position);
            // The header count is the size of images, or 0 while no list has been set.
            if (images == null) {
                viewHolder.choiceNumText.setText("0");
            } else {
                viewHolder.choiceNumText.setText(images.size() + "");
            }
        }
        return convertView;
    }


    public void hideView(int pos) {
        hiddenPosition = pos;
        CommonUtils.logMessage("hideView>>>" + hiddenPosition);
        notifyDataSetChanged();
    }

    public void showView() {
        hiddenPosition = -1;
        CommonUtils.logMessage("showHideView>>>" + hiddenPosition);
        notifyDataSetChanged();
    }

    /**
     * 拖动排序：把draggedPos处的图片移到targetPos
     */
    public void onItemMoved(int draggedPos, int targetPos) {
        CommonUtils.logMessage("draggedPos>>>>" + draggedPos);
        // Moves whose positions run past the list are dropped, and the next check rejects the
        // header position as either source or target.
        if (images.size() < draggedPos || images.size() < (targetPos - 1)) {
            return;
        }
        if (targetPos == 0 || draggedPos == 0) {
            return;
        }
        // Example with images [A,B,C,D]: moving position 1 to 3 inserts A at index 3, giving
        // [A,B,C,A,D], then removes index 0, leaving [B,C,A,D]; moving position 4 to 2 inserts D
        // at index 1, giving [A,D,B,C,D], then removes index 4, leaving [A,D,B,C]. The insert
        // happens first in both branches, which is why the removal indexes differ by one.
        if (draggedPos < targetPos) {
            images.add(targetPos, getImageBean(draggedPos));
            images.remove(draggedPos - 1);
        } else if (draggedPos > targetPos) {
            images.add(targetPos - 1, getImageBean(draggedPos));
            images.remove(draggedPos);
        }
        // The dropped image stays hidden at its new position until showView is called; equal
        // positions change no order but still move the hidden slot.
        hiddenPosition = targetPos;
        notifyDataSetChanged();
    }

    /**
     * 清空数据
     */
    public void clear() {
        // With no list set there is nothing to clear and no refresh happens.
        if (images != null) {
            images.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * 删除监听
     */
    public interface OnDeleteListener {
        //删除
        void onDelete(ImageBean image);
    }

    /**
     * One holder type serves both row kinds: header rows fill only choiceNumText and totalText,
     * and image rows only the three image views.
     */
    public class ChoiceViewHolder {
        //图片
        ImageView thumbView;
        //选择按钮
        ImageView selectedView;
        //删除图片
        ImageView deleteView;
        //总共选择的总数
        TextView choiceNumText;
        TextView totalText;
    }

}
