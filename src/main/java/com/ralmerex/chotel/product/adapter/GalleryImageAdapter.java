/*
 * Supplies image views for a Gallery from an array of image URLs. Each getView call builds a new
 * MyImageView, wrap-content wide and full height, and loads it through Glide. An empty or null URL
 * falls back to a bundled drawable.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.myview.MyImageView;

public class GalleryImageAdapter extends BaseAdapter {

    private Context context;

    class ViewHolder {
        MyImageView image;
    }

    private String[] images;

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    public void setImages(String[] list) {
        images = list;
        notifyDataSetChanged();
    }

    public GalleryImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so getView and getImage are not reached before setImages
        // supplies one.
        return images != null ? images.length : 0;
    }

    public String getImage(int position) {
        return images[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyImageView image = new MyImageView(context);
        image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                Gallery.LayoutParams.MATCH_PARENT));

        String imageUrl = getImage(position);
        if(!TextUtils.isEmpty(imageUrl)){
            // fitCenter scales the whole image inside the view, dontAnimate skips the fade-in, and
            // SOURCE caches the original downloaded data on disk.
            Glide.with(context).load(imageUrl).fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
        }else{
            Glide.with(context).load(R.drawable.ic_launcher_background).fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
        }
        return image;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
