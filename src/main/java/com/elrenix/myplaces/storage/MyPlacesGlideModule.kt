/*
 * Adds a Glide model loader so that a StorageReference can be loaded as an InputStream through
 * FirebaseUI's FirebaseImageLoader. This lets image views be given storage references directly.
 * applyOptions keeps Glide's defaults.
 */
package com.elrenix.myplaces.storage

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.GlideModule
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference
import java.io.InputStream

/**
 * Lets Glide load a StorageReference (a stored image), registered in the manifest.
 */
@Suppress("DEPRECATION")
class MyPlacesGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) = Unit

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append adds this loader after any that are already registered for the same model and
        // data types.
        registry.append(StorageReference::class.java, InputStream::class.java, FirebaseImageLoader.Factory())
    }
}
