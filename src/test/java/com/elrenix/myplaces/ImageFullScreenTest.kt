/*
 * PlacesBase gives the place screen tests shared helpers. These include a storage folder named by
 * the firebase.storage.dir system property, PNG writing, main looper idling, dialog clicks,
 * polling, and reading a view tree's text. ImageFullScreenTest checks that ImageFullScreenActivity
 * shows the "image" path either from that local file or, when the file is missing, from a stored
 * image with the same file name.
 */
package com.elrenix.myplaces

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.*
import android.view.*
import android.widget.*
import org.junit.*
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

abstract class PlacesBase {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The "!!" fails the test if the system property is not set.
     */
    fun storageDir() = File(System.getProperty("firebase.storage.dir")!!)
    fun clearStorage() = storageDir().listFiles()?.forEach { it.deleteRecursively() }
    fun writePng(f: File) {
        f.parentFile!!.mkdirs()
        // Writes a 4 × 4 ARGB bitmap as PNG so image loaders have a real file to decode.
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns the most recent AlertDialog that Robolectric saw shown. yes() clicks its positive
     * button and idles so the click's effects run.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    fun yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
    /**
     * Polls for up to 10 s of wall-clock time, idling the main looper every 10 ms so work posted
     * back to it gets delivered. It returns the final check, so a timeout yields false.
     */
    fun waitFor(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        return cond()
    }
    /**
     * Joins child texts with ", " depth first. A view that is not a TextView contributes "null",
     * because toString on a null text gives that.
     */
    fun shownText(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString { shownText(v.getChildAt(it)) }
        else (v as? TextView)?.text.toString()
}

@RunWith(RobolectricTestRunner::class)
class ImageFullScreenTest : PlacesBase() {
    private fun shows(path: String): Boolean {
        val a = Robolectric.buildActivity(ImageFullScreenActivity::class.java,
            Intent(app, ImageFullScreenActivity::class.java).putExtra("image", path)).setup().get()
        val v = a.findViewById<ImageView>(R.id.photo_view)
        // The image counts as shown once the photo view has a drawable.
        return waitFor { v.drawable != null }
    }

    @Test
    fun localFileOrStoredImageOfThatName() {
        clearStorage()
        val local = File(app.getExternalFilesDir("Pictures"), "a.png")
        writePng(local)
        assertTrue(shows(local.path))
        writePng(File(storageDir(), "b.png"))
        // b.png exists only in storage, so the local path passed here points at no file.
        assertTrue(shows(File(local.parentFile, "b.png").path))
    }
}
