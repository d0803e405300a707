/*
 * Supplies one image view per advertisement to a Gallery and loads each advertisement's image file
 * with Glide. The list comes from the first constructor or from setAdvertisements, and getCount
 * reports zero until a list is given.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.model.Advertisement;

import java.util.List;

/**
 * 描述: 自定义的广告Gallery适配器
 */
public class AdvertisementAdapter extends BaseAdapter {
    private Context context;
    private List<Advertisement> advertisements;

    public AdvertisementAdapter(List<Advertisement> advertisements, Context context) {
        this.advertisements = advertisements;
        this.context = context;
    }

    public AdvertisementAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only swaps the reference and does not call notifyDataSetChanged, so a Gallery already bound
     * to this adapter shows the new list only after the caller refreshes it.
     */
    public void setAdvertisements(List<Advertisement> advertisements) {
        this.advertisements = advertisements;
    }

    @Override
    public int getCount() {
        return advertisements == null ? 0 : advertisements.size();
    }

    @Override
    public Object getItem(int position) {
        return advertisements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Advertisement advertisement = (Advertisement) getItem(position);
        // A fresh ImageView is built on every call and convertView is never reused, so each row
        // costs a new view plus a new Glide request.
        ImageView imageView = new ImageView(context);
        // Width wraps the image while height fills the Gallery, and fitCenter scales the picture
        // inside that box without cropping.
        imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT));
        Glide.with(context).load(advertisement.getImageFile()).fitCenter().into(imageView);
        return imageView;
    }

    /**
     * 广告viewHolder 类
     */
    class AdvertisementViewHolder {
        ImageView imageView;
    }
}
