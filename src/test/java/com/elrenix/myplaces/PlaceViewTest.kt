/*
 * Robolectric tests of PlaceViewActivity, EditDescActivity and PlaceManager that check a place's
 * three copies: the local "<id>.ser" file under external Documents, the document in the Firestore
 * "places" collection, and the files under storageDir(). newPlace writes a PNG named after the
 * user and saves a place that points at it, publish adds the Firestore side, and open hands the
 * place to the activity as an encoded string extra. setUp must run first, because it stores userId
 * "me"; that makes places created for "me" the viewer's own and the one for "other" not.
 */
package com.elrenix.myplaces

import android.content.*
import android.view.View
import android.widget.*
import androidx.viewpager2.widget.ViewPager2
import com.elrenix.myplaces.adapters.SliderAdapter
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaceViewTest : PlacesBase() {    private val pics get() = app.getExternalFilesDir("Pictures")!!
    /**
     * Reads the query task's result without awaiting it, and every call here comes after an
     * idle().
     */
    private fun docs() = FirebaseFirestore.getInstance().collection("places").get().result.documents
    private fun ser(p: Place) = File(app.getExternalFilesDir("Documents"), "${p.id}.ser")
    private fun open(p: Place) = Robolectric.buildActivity(PlaceViewActivity::class.java,
        Intent(app, PlaceViewActivity::class.java).putExtra("place", PlaceManager.encodeToString(p))).setup().get()
    /**
     * The image path and file name both come from the user, so two calls for the same user reuse
     * one file, me.png.
     */
    private fun newPlace(user: String): Place {
        writePng(File(pics, "$user.png"))
        return PlaceManager().savePlace(mutableListOf("$pics/$user.png"), "Old mill", 3, user, LatLng(52.0, 21.0))
    }

    @Before
    fun setUp() {
        FirebaseFirestore.getInstance().clearPersistence()
        clearStorage()
        app.getSharedPreferences("MyPlacesData", Context.MODE_PRIVATE).edit().putString("userId", "me").commit()
    }

    @Test
    fun ownPlaceEditAndDelete() {
        val place = newPlace("me")
        PlaceManager().publish(place)
        idle()
        val a = open(place)
        val desc = a.findViewById<TextView>(R.id.placeDescTextView)
        assertEquals("Old mill", desc.text.toString())
        assertEquals(3f, a.findViewById<RatingBar>(R.id.placeRatingBar).rating)
        // One image path gives exactly one slider page.
        assertEquals(1, a.findViewById<ViewPager2>(R.id.placeViewPager).adapter!!.itemCount)

        a.findViewById<Button>(R.id.editDescButton).performClick()
        // Robolectric records the started activity instead of running it, so the test builds
        // EditDescActivity from that intent and later hands its result back with receiveResult.
        val req = shadowOf(a).nextStartedActivityForResult.intent
        val e = Robolectric.buildActivity(EditDescActivity::class.java, req).setup().get()
        val text = e.findViewById<EditText>(R.id.descEditText)
        assertEquals("Old mill", text.text.toString())
        text.setText("")
        e.findViewById<Button>(R.id.saveDescButton).performClick()
        idle()
        // An empty description is refused with the no_desc dialog, and the editor stays open.
        assertEquals(app.getString(R.string.no_desc), shadowOf(dialog()).message)
        assertFalse(e.isFinishing)
        text.setText("New mill")
        e.findViewById<Button>(R.id.saveDescButton).performClick()
        idle()
        assertTrue(e.isFinishing)
        assertEquals("New mill", PlaceManager.decodePlaceFromString(ser(place).readText()).description)
        // The place is published, so the edit reaches both the local file and Firestore.
        assertEquals("New mill", docs().single().get("description"))
        val res = shadowOf(e)
        shadowOf(a).receiveResult(req, res.resultCode, res.resultIntent)
        idle()
        assertEquals("New mill", desc.text.toString())

        a.findViewById<Button>(R.id.deletePlaceButton).performClick()
        idle()
        yes()
        assertTrue(a.isFinishing)
        assertFalse(ser(place).exists())
        assertTrue(docs().isEmpty())
        assertEquals(0, storageDir().list()!!.size)
    }

    @Test
    fun otherUsersPlaceShowsStoredImagesOnly() {
        val place = newPlace("other")
        PlaceManager().publish(place)
        // With the local image gone, the only slide comes from storage and is named after the
        // uploaded file.
        File(pics, "other.png").delete()
        val a = open(place)
        val item = (a.findViewById<ViewPager2>(R.id.placeViewPager).adapter as SliderAdapter).sliderItems.single()
        assertEquals("other.png", item.storageReference.name)
        assertEquals(View.GONE, a.findViewById<View>(R.id.editDescButton).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.deletePlaceButton).visibility)
    }

    @Test
    fun unpublishedDeleteAndUpdateTouchOnlyThisPlace() {
        val other = newPlace("x")
        PlaceManager().publish(other)
        val place = newPlace("me")
        // This place was never published, so deleting it must leave the other user's document and
        // stored image untouched.
        PlaceManager().delete(place)
        idle()
        assertFalse(ser(place).exists())
        assertEquals(other.id, docs().single().get("id"))
        assertTrue(File(storageDir(), "x.png").exists())

        val kept = newPlace("me")
        var result = ""
        PlaceManager().update(kept.copy(description = "d")) { result = it }
        idle()
        assertEquals("ok", result)
        assertEquals("d", PlaceManager.decodePlaceFromString(ser(kept).readText()).description)
        // Updating an unpublished place changes only its local file, and Firestore still holds
        // just the other place.
        assertEquals(1, docs().size)
        // Removing the local copy first shows that updating a published place rewrites Firestore
        // without recreating the file.
        ser(other).delete()
        PlaceManager().update(other.copy(description = "e")) { result = it }
        idle()
        assertEquals("ok", result)
        assertFalse(ser(other).exists())
        assertEquals("e", docs().single().get("description"))
    }
}
