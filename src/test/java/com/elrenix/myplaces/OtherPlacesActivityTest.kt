/*
 * Publishes twelve places, then checks that MainActivity opens the others' places screen only with
 * a network. It then checks that screen's paged list, its three orderings and the opening of a
 * place. Before each test the Firestore cache is cleared, the user is signed out, preferences are
 * reset with consent stored as "yes", permissions are granted and a last known position is set
 * near the places. Date and star orderings are expected to list every place in pages of ten. The
 * third ordering must keep only the places near the position.
 */
package com.elrenix.myplaces

import android.Manifest.permission.*
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrenix.myplaces.adapters.PlaceAdapter
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtherPlacesActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Star counts it × 5 % 6 give 0, 5, 4, 3, 2, 1 and then repeat, so every star count appears
     * twice.
     */
    private val stars = List(12) { it * 5 % 6 }

    @Before
    fun reset() {
        FirebaseFirestore.getInstance().clearPersistence()
        FirebaseAuth.getInstance().signOut()
        // The stored consent is meant to let MainActivity start without first sending the user
        // elsewhere.
        app.getSharedPreferences(MainActivity.APP_DATA_NAME, 0).edit().clear().putString(MainActivity.CONSENT, "yes").commit()
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION, ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 52.2297; longitude = 21.0122 })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(rv: RecyclerView): List<String> {
        val adapter = rv.adapter as PlaceAdapter
        // Binds each adapter position into a new view holder, so all loaded items are read, not
        // only the rows the RecyclerView has laid out.
        return List(adapter.itemCount) { adapter.createViewHolder(rv, 0).apply { adapter.bindViewHolder(this, it) }.itemTextView.text.toString() }
    }

    @Test
    fun browsesPublishedPlaces() {
        // i%3: 0 nearby, 1 latitude out of range, 2 longitude out of range
        repeat(12) {
            PlaceManager().publish(Place("id$it", "user${it % 2}", Date(1000L * it), if (it % 3 == 2) 21.2 else 21.005,
                if (it % 3 == 1) 52.4 else 52.225, "p$it", stars[it], imagesName = listOf("img$it.jpg")))
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The current network is saved so it can be restored after the offline attempt.
        val network = cm.activeNetworkInfo
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops whatever MainActivity started during setup, so the check below sees only the
        // button's effect.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(cm).setActiveNetworkInfo(null)
        main.findViewById<Button>(R.id.otherPlacesButton).performClick()
        assertEquals(app.getString(R.string.not_connected_info), ShadowToast.getTextOfLatestToast())
        // Offline, the button must show not_connected_info and start nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(cm).setActiveNetworkInfo(network)
        main.findViewById<Button>(R.id.otherPlacesButton).performClick()
        // Builds the screen from the intent the button started.
        val other = Robolectric.buildActivity(OtherPlacesActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        val rv = other.findViewById<RecyclerView>(R.id.otherPlacesRecyclerView)
        // The first page holds the ten newest places by date, p11 down to p2.
        assertEquals((11 downTo 2).map { "p$it" }, rows(rv))
        // Scrolling far past the end triggers the next page, which adds p1 and p0 after idling.
        rv.scrollBy(0, 100000)
        idle()
        assertEquals((11 downTo 0).map { "p$it" }, rows(rv))

        val spinner = other.findViewById<Spinner>(R.id.orderSpinner)
        spinner.setSelection(1)
        idle()
        // Each row's "pN" is mapped back to its star count; the list must hold the ten highest
        // counts in descending order.
        assertEquals(stars.sortedDescending().take(10), rows(rv).map { stars[it.drop(1).toInt()] })
        spinner.setSelection(2)
        idle()
        // The third ordering keeps only the places with both coordinates near the position, the
        // ones with it % 3 == 0.
        assertEquals(setOf("p0", "p3", "p6", "p9"), rows(rv).toSet())

        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iconImage).performClick()
        val view = Robolectric.buildActivity(PlaceViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The place view must show the description of the row whose icon was clicked.
        assertEquals(rows(rv)[1], view.findViewById<TextView>(R.id.placeDescTextView).text)
    }
}
