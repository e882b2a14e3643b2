/*
 * Saves three places as .ser files in the documents folder and checks MyPlacesActivity's list.
 * Rows must appear newest date first, with descriptions over 128 characters cut to 125 plus "..",
 * star ratings as stored, and each row's first image finished loading. A click on the first row's
 * icon must open PlaceViewActivity with that place encoded in "place".
 */
package com.elrenix.myplaces

import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.Request
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MyPlacesTest : PlacesBase() {
    /**
     * Each place is stored under its id with the .ser extension, as text produced by
     * PlaceManager.encodeToString.
     */
    private fun save(p: Place) =
        File(app.getExternalFilesDir("Documents"), "${p.id}.ser").writeText(PlaceManager.encodeToString(p))

    @Test
    fun newestFirstWithCutTextStarsAndFirstImage() {
        clearStorage()
        val pics = app.getExternalFilesDir("Pictures")!!
        writePng(File(pics, "old.png"))
        // new.png exists only in storage, so row "n" must get its image from there.
        writePng(File(storageDir(), "new.png"))
        // At 129 characters this text is one over the limit; the 128-character text below must
        // stay whole.
        val long = "x".repeat(129)
        save(Place("o", "me", Date(1000), description = "short", stars = 2,
            imageUri = mutableListOf("$pics/old.png", "$pics/none.png"), imagesName = listOf("old.png", "none.png")))
        save(Place("n", "me", Date(5000), description = long, stars = 5,
            imageUri = mutableListOf("$pics/new.png"), imagesName = listOf("new.png")))
        save(Place("m", "me", Date(3000), description = "x".repeat(128), stars = 1,
            imageUri = mutableListOf("$pics/old.png"), imagesName = listOf("old.png")))

        val a = Robolectric.buildActivity(MyPlacesActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.listRecyclerView)
        assertTrue(waitFor { list.childCount == 3 })
        val rows = (0..2).map { list.getChildAt(it) }
        // Dates 5000, 3000 and 1000 put the rows in the order n, m, o.
        assertEquals(listOf(long.take(125) + "..", "x".repeat(128), "short"),
            rows.map { it.findViewById<TextView>(R.id.itemTextView).text.toString() })
        assertEquals(listOf(5f, 1f, 2f), rows.map { it.findViewById<RatingBar>(R.id.ratingBar).rating })
        for (r in rows) {
            val img = r.findViewById<ImageView>(R.id.iconImage)
            // The tag under Glide's view-target key holds the request for that ImageView, which is
            // polled until it completes.
            assertTrue(waitFor { (img.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request).isComplete })
        }

        rows[0].findViewById<ImageView>(R.id.iconImage).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PlaceViewActivity::class.java.name, next.component!!.className)
        assertEquals("n", PlaceManager.decodePlaceFromString(next.getStringExtra("place")!!).id)
    }
}
