/*
 * Checks the all-routes screen end to end. It writes three tracks and one summary file into the
 * app's documents folder, grants location, gives a last known position and publishes three places
 * through PlaceManager. It then builds AllRoutesActivity and reads its map, its totals and what a
 * marker click starts. Each track file alternates a time line and a "latitude longitude" line. The
 * expected results are two polylines for three tracks, a distance that matches the track points, a
 * time that matches the summary row, and markers only for the two places near the position.
 */
package com.elrenix.myplaces

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class AllRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The "!!" fails the test at construction if the external documents directory is unavailable.
     */
    private val docs = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

    @Before
    fun setUp() {
        // Firestore's local cache is cleared so places published by an earlier test in the same
        // run are not read back here.
        FirebaseFirestore.getInstance().clearPersistence()
    }

    /**
     * Each pair becomes a time line plus a position line with longitude fixed at 21.0, so
     * "10_00_00" to 52.0 writes "10_00_00\n52.0 21.0\n". The empty separator is enough because
     * every chunk already ends in a newline.
     */
    private fun track(name: String, vararg p: Pair<String, Double>) =
        File(docs, name).writeText(p.joinToString("") { "${it.first}\n${it.second} 21.0\n" })

    @Test
    fun drawsEveryTrackWithTotalsAndThePlaces() {
        // Two steps of 0.01° latitude, about 1111.95 m each, so 2223.9 m for this track.
        track("location_2020_1_5-1.txt", "10_00_00" to 52.0, "10_30_00" to 52.01, "11_00_17" to 52.02)
        // One step of 0.001°, about 111.2 m, which brings the expected total to 2335.1 m, shown as
        // 2.335 km.
        track("location_2020_1_6-1.txt", "12_00_00" to 52.0, "12_00_01" to 52.001)
        // A single point, which adds no distance and is not expected among the two polylines.
        track("location_2020_1_7-1.txt", "12_00_00" to 52.5)
        // The only summary row: 3617 s gives 3617 / 3600 = 1.0047 h, shown as "1.00". Its own
        // 2224.0 m is not the distance the screen is expected to show.
        File(docs, "2020_0105_1100_data.txt").writeText("Time,Distance,GPSCount\n3617,2224.0,3\n")
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(GPS_PROVIDER, true)
        // The published places are judged against this position: p3 at latitude 50.0 is far from
        // it, while the others lie within a few hundredths of a degree.
        lm.setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 52.2297; longitude = 21.0122 })
        val pm = PlaceManager()
        // The image path points at no file. The place returned by savePlace is published so its
        // generated id can be matched against a marker tag.
        val saved = pm.savePlace(listOf("/none/a.jpg"), "saved", 3, "u1", LatLng(52.225, 21.005))
        pm.publish(saved)
        pm.publish(Place("p2", "u2", latitude = 52.226, longitude = 21.006, imagesName = listOf("b.jpg")))
        pm.publish(Place("p3", "u2", latitude = 50.0, longitude = 21.006, imagesName = listOf("c.jpg")))

        val a = Robolectric.buildActivity(AllRoutesActivity::class.java).setup().get()
        lateinit var map: GoogleMap
        // The map callback runs only once the main looper is idled, so "map" stays unset until the
        // next line. Reading it earlier would throw.
        a.findViewById<MapView>(R.id.mapAllRoutesView).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, map.polylines.size)
        // 3 x 1111.95 m; 3617 s (the 1 s route would make it 1.01 h)
        assertEquals("Total distance (km): 2.335", a.findViewById<TextView>(R.id.allDistanceTextView).text.toString())
        assertEquals("Total time (h): 1.00", a.findViewById<TextView>(R.id.totalTimeTextView).text.toString())
        // One marker without a Place tag comes first, then the two nearby places in publish order.
        // p3 gets no marker.
        assertEquals(listOf(null, saved.id, "p2"), map.markers.map { (it.tag as Place?)?.id })

        map.onMarkerClickListener.onMarkerClick(map.markers[2])
        val open = shadowOf(app).nextStartedActivity
        assertEquals(PlaceViewActivity::class.java.name, open.component!!.className)
        // The flag is checked through a mask so that other flags set on the intent do not affect
        // the result.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The place travels encoded as a string in the "place" extra and must decode back to the
        // clicked marker's place.
        assertEquals("p2", PlaceManager.decodePlaceFromString(open.getStringExtra("place")!!).id)
    }
}
