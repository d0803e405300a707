/*
 * Hands the URL to Glide, which loads it off the main thread and ties the request to the given
 * context's lifecycle.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads a picture from its URL into an ImageView with Glide.
 */
public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
