/*
 * Banner ImageLoader that hands each image to Glide; path can be any model Glide can load, such as
 * a URL string or a resource.
 */
package com.obdario.common.ui

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        loadImage(context, path, imageView)
    }

    fun loadImage(context: Context?, path: Any?, imageView: ImageView?) {
        Glide.with(context).load(path).into(imageView)
    }
}
