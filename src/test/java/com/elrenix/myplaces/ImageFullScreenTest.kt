package com.elrenix.myplaces

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

fun storageDir() = File(System.getProperty("firebase.storage.dir")!!)
fun clearStorage() = storageDir().listFiles()?.forEach { it.deleteRecursively() }
fun writePng(f: File) {
    f.parentFile!!.mkdirs()
    f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}
fun waitFor(cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return cond()
}
fun shownText(v: View): String = when (v) {
    is TextView -> v.text.toString()
    is ViewGroup -> (0 until v.childCount).joinToString("\n") { shownText(v.getChildAt(it)) }
    else -> ""
}

@RunWith(RobolectricTestRunner::class)
class ImageFullScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        clearStorage()
    }

    private fun shows(path: String): Boolean {
        val a = Robolectric.buildActivity(ImageFullScreenActivity::class.java,
            Intent(app, ImageFullScreenActivity::class.java).putExtra("image", path)).setup().get()
        val v = a.findViewById<ImageView>(R.id.photo_view)
        return waitFor { v.drawable != null }
    }

    @Test
    fun localFileOrStoredImageOfThatName() {
        val local = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a.png")
        writePng(local)
        assertTrue(shows(local.path))
        writePng(File(storageDir(), "b.png"))
        assertTrue(shows(File(local.parentFile, "b.png").path))
    }
}
