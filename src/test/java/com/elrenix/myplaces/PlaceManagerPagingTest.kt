/*
 * Checks PlaceManager's paged reads from Firestore. getFirstPlacesFromDb returns ten places and
 * keeps a cursor that getNextPlacesFromDb continues from. After a next read returns an empty page,
 * a further one never calls back, and read() reports that as null. A first read for another order
 * drops the cursor at once. After getAllPlacesInCloseRange, next also has no cursor. The DISTANCE
 * order filters latitude in the query and longitude on the place's value rounded to three
 * decimals.
 */
package com.elrenix.myplaces

import android.os.Looper
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.managers.PlaceOrderBy.*
import com.elrenix.myplaces.models.Place
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceManagerPagingTest {
    private val pm = PlaceManager()
    private val here = LatLng(52.2297, 2.3522)

    @Before
    fun reset() {
        FirebaseFirestore.getInstance().clearPersistence()
    }

    /**
     * Place takes the longitude before the latitude here, and the description doubles as the id.
     */
    private fun add(d: String, lat: Double = here.latitude, lon: Double = here.longitude, date: Long = 0) =
        PlaceManager().publish(Place(d, "u", Date(date), lon, lat, d, imagesName = listOf("$d.jpg")))

    /**
     * Hands the call a callback that records the descriptions, then idles the main looper so
     * Firestore's callbacks run. It returns null when the callback was never called.
     */
    private fun read(call: ((List<Place>) -> Unit) -> Unit): List<String>? {
        var got: List<String>? = null
        call { got = it.map { p -> p.description } }
        shadowOf(Looper.getMainLooper()).idle()
        return got
    }

    @Test
    fun cursor() {
        // Dates 0 to 12000 ms give thirteen places, so a first page of p12 down to p3 leaves three
        // for the next page.
        repeat(13) { add("p$it", date = 1000L * it) }
        assertEquals((12 downTo 3).map { "p$it" }, read { pm.getFirstPlacesFromDb(DATE, here, it) })
        assertEquals(listOf("p2", "p1", "p0"), read { pm.getNextPlacesFromDb(DATE, here, it) })
        assertEquals(emptyList<String>(), read { pm.getNextPlacesFromDb(DATE, here, it) })
        // After the empty page, a further next read never calls back.
        assertNull(read { pm.getNextPlacesFromDb(DATE, here, it) })

        // a new first read drops the old cursor before its own result arrives
        read { pm.getFirstPlacesFromDb(DATE, here, it) }
        assertNull(read { pm.getFirstPlacesFromDb(STARS, here) {}; pm.getNextPlacesFromDb(STARS, here, it) })

        read { pm.getFirstPlacesFromDb(DATE, here, it) }
        // All thirteen places lie at "here", so the close-range read returns every one of them.
        assertEquals(13, read { pm.getAllPlacesInCloseRange(here, it) }!!.size)
        assertNull(read { pm.getNextPlacesFromDb(DATE, here, it) })
    }

    @Test
    fun longitudeWindow() {
        // window 2.340..2.353 on the place's longitude rounded to 3 places; latitude 52.22..52.231 by the query
        add("minEdge", lon = 2.3396)
        // 2.3396 rounds to 2.340 and 2.3534 to 2.353, both inside the window. 2.3394 rounds to
        // 2.339 and 2.3536 to 2.354, both outside it.
        add("maxEdge", lon = 2.3534)
        add("west", lon = 2.3394)
        add("east", lon = 2.3536)
        // 52.2315 and 52.2195 lie outside the query's latitude range, so these two are excluded
        // even at the same longitude.
        add("north", lat = 52.2315)
        add("south", lat = 52.2195)
        assertEquals(setOf("minEdge", "maxEdge"), read { pm.getFirstPlacesFromDb(DISTANCE, here, it) }!!.toSet())
    }
}
