/*
 * Adds a Marker extension that loads an image through Glide as a bitmap sized to w by h, then sets
 * that bitmap as the marker icon once it is ready.
 */
package com.elrenix.myplaces.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.elrenix.myplaces.R

fun Marker.loadIcon(context: Context, url: String, w: Int, h: Int) {
    Glide.with(context)
        .asBitmap()
        .load(url)
        .override(w, h)
        .error(R.drawable.ic_placeholder)
        .into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                setIcon(BitmapDescriptorFactory.fromBitmap(resource))
            }

            // Clearing and failure leave the current icon as it is. The error drawable only
            // reaches onLoadFailed, which ignores it, so it never becomes the icon.
            override fun onLoadCleared(placeholder: Drawable?): Unit = Unit
            override fun onLoadFailed(errorDrawable: Drawable?): Unit = Unit
        })
}
