/*
 * Shows one image full screen in a zoomable PhotoView, loading it with Glide from the path in the
 * "image" extra, which must be present or the !! throws.
 */
package com.elrenix.myplaces

import android.net.Uri
import android.os.Bundle
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.elrenix.myplaces.storage.MyPlacesStorage
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class ImageFullScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_full_screen)

        val photoView : PhotoView = findViewById(R.id.photo_view)

        val path = intent.getStringExtra("image")!!

        val file = File(path)
        if (file.exists()) {
            val imgUri = Uri.fromFile(file)
            Glide.with(this).load(imgUri).into(photoView)
        } else {
            val image = MyPlacesStorage().getStorageRef(file.name)
            Glide.with(this).load(image).into(photoView)
        }
    }
}
