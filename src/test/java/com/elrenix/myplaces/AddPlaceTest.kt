/*
 * Robolectric tests of the add-place screen. The main test covers the photo limit, removal, input
 * checks, publishing, the saved file, the Firestore document, the uploaded images and the success
 * screen. Other tests cover a denied location permission, saving before the location is known, and
 * recreation with a photo pending. setUp resets Firestore, storage and FileProvider's path cache,
 * stores "me" as the user id, and gives GPS a last location of 52.1, 21.2, which later assertions
 * expect. takePhoto acts as the camera by writing the file the screen asked for and returning
 * RESULT_OK.
 */
package com.elrenix.myplaces

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.*
import android.net.Uri
import android.provider.MediaStore
import android.widget.*
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elrenix.myplaces.adapters.SliderAdapter
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.map.MyPlacesMap
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddPlaceTest : PlacesBase() {    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Before
    fun setUp() {
        FirebaseFirestore.getInstance().clearPersistence()
        clearStorage()
        // FileProvider keeps the folders of the first test's app for good; each test has its own
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // The key names are literals here; the saved place's owner is later asserted to be "me".
        app.getSharedPreferences("MyPlacesData", Context.MODE_PRIVATE).edit().putString("userId", "me").commit()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 52.1; longitude = 21.2; time = 1 })
    }

    @Test
    fun addPhotosSavePublishAndConfirm() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val a = Robolectric.buildActivity(AddPlaceActivity::class.java).setup().get()
        idle()
        val save = a.findViewById<Button>(R.id.save_button)
        save.performClick()
        // Saving with no photos is rejected first, with a toast.
        assertEquals(app.getString(R.string.no_images), toast())

        // Four photos are taken. After that, one more take starts no camera and only shows the
        // maximum warning.
        val photos = (1..4).map { takePhoto(a) }
        val pager = a.findViewById<ViewPager2>(R.id.viewPagerImageSlider).getChildAt(0) as RecyclerView
        // Position 3 is the fourth slide; clicking it opens full screen with that photo's path.
        pager.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(photos[3].path, shadowOf(a).nextStartedActivityForResult.intent.getStringExtra("image"))
        a.findViewById<Button>(R.id.take_picture_button).performClick()
        idle()
        assertNull(shadowOf(a).nextStartedActivityForResult)
        val info = dialog()
        assertEquals(app.getString(R.string.max_picture_warning), shadowOf(info).message)
        yes()
        assertFalse(info.isShowing)

        // The confirmed removal deletes the fourth photo's file and keeps the third.
        a.findViewById<Button>(R.id.remove_picture_button).performClick()
        idle()
        yes()
        assertFalse(photos[3].exists())
        assertTrue(photos[2].exists())

        save.performClick()
        // With photos present, an empty description is the next check that fails.
        assertEquals(app.getString(R.string.no_desc), toast())
        a.findViewById<EditText>(R.id.desc_editText).setText("Old mill")
        a.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        a.findViewById<CheckBox>(R.id.publish_checkBox).isChecked = true
        save.performClick()
        idle()
        assertEquals(app.getString(R.string.publish_confirm), shadowOf(dialog()).message)
        yes()

        val docs = app.getExternalFilesDir("Documents")!!.listFiles()!!
        // Exactly one file is expected in Documents: the encoded place, named by its id with
        // ".ser".
        val place = PlaceManager.decodePlaceFromString(docs.single().readText())
        assertEquals("${place.id}.ser", docs[0].name)
        assertEquals(listOf("Old mill", "me", 4, 52.1, 21.2), listOf(place.description, place.userId, place.stars, place.latitude, place.longitude))
        val names = photos.take(3).map { it.name }
        assertEquals(names, place.imagesName)
        // The published document mirrors the place's id, owner and image names, and storage then
        // holds exactly the three remaining images.
        val db = FirebaseFirestore.getInstance().collection("places").get().result.documents.single()
        assertEquals(listOf(place.id, "me", names), listOf(db.get("id"), db.get("userId"), db.get("imagesName")))
        assertEquals(names.toSet(), storageDir().list()!!.toSet())

        assertTrue(a.isFinishing)
        val next = shadowOf(a).nextStartedActivity
        // Saving closes the screen and opens the success screen.
        assertEquals(SavePlaceSuccessActivity::class.java.name, next.component!!.className)
        val ok = Robolectric.buildActivity(SavePlaceSuccessActivity::class.java, next).setup().get()
        assertTrue(shownText(ok.window.decorView).contains(app.getString(R.string.place_saved)))
        ok.findViewById<Button>(R.id.okButton).performClick()
        assertTrue(ok.isFinishing)
    }

    @Test
    fun deniedLocationClosesScreen() {
        val a = Robolectric.buildActivity(AddPlaceActivity::class.java).setup().get()
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(1, req.requestCode)
        // One denied grant out of two is enough to close the screen.
        a.onRequestPermissionsResult(1, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertTrue(a.isFinishing)

        // the location request fails without the permission, and still answers
        var answered = false
        MyPlacesMap(a).getLocation { answered = true }
        idle()
        assertTrue(answered)
    }

    @Test
    fun savedBeforeMapIsReadyHasNoLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The activity is only created and started, without resume or idle, so the map has no
        // location yet; the saved place then holds 0.0, 0.0.
        val a = Robolectric.buildActivity(AddPlaceActivity::class.java).create().start().get()
        takePhoto(a, idle = false)
        a.findViewById<EditText>(R.id.desc_editText).setText("Quick")
        a.findViewById<Button>(R.id.save_button).performClick()
        val place = PlaceManager.decodePlaceFromString(app.getExternalFilesDir("Documents")!!.listFiles()!!.single().readText())
        assertEquals(listOf("Quick", 0.0, 0.0), listOf(place.description, place.latitude, place.longitude))
        assertEquals(SavePlaceSuccessActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        idle()
    }

    @Test
    fun recreatedScreenKeepsPhotosAndClosesPendingQuestion() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val c = Robolectric.buildActivity(AddPlaceActivity::class.java).setup()
        idle()
        val first = takePhoto(c.get())
        c.get().findViewById<Button>(R.id.remove_picture_button).performClick()
        idle()
        // The removal question is pending while the screen is recreated; afterwards no dialog with
        // that tag remains.
        c.recreate()
        idle()
        assertNull(c.get().supportFragmentManager.findFragmentByTag("MyDialogFragmentTag"))
        c.get().findViewById<Button>(R.id.take_picture_button).performClick()
        val req = shadowOf(c.get()).nextStartedActivityForResult.intent
        // The second photo's file is found from the camera intent's output URI, before the screen
        // is recreated.
        val second = File(app.getExternalFilesDir("Pictures"), req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        c.recreate()
        // The result reaches the recreated screen, and the photo is still added after the first
        // one.
        shadowOf(c.get()).receiveResult(req, Activity.RESULT_OK, null)
        idle()
        val pager = c.get().findViewById<ViewPager2>(R.id.viewPagerImageSlider).adapter as SliderAdapter
        assertEquals(listOf(first.path, second.path), pager.sliderItems.map { it.image })
    }

    /**
     * Clicks take-picture, writes a PNG where the intent's EXTRA_OUTPUT points, and delivers
     * RESULT_OK. With idle false, the work that follows is left pending.
     */
    private fun takePhoto(a: Activity, idle: Boolean = true): File {
        a.findViewById<Button>(R.id.take_picture_button).performClick()
        val req = shadowOf(a).nextStartedActivityForResult.intent
        val uri = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The URI's last segment is the file name inside the external Pictures folder.
        val file = File(app.getExternalFilesDir("Pictures"), uri.lastPathSegment!!)
        writePng(file)
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, null)
        if (idle) idle()
        return file
    }
}
