/*
 * Robolectric tests of SettingsActivity, whose three fields show the time interval, the distance
 * interval and the user name from the single Firestore user document. Saving keeps the values for
 * the next opening and renames the user, and a field left empty or blank is refused with a dialog.
 * The first test also starts GeoLocationService to check that the saved intervals reach its GPS
 * request. reset runs before each test and must create user "u1" named "Old", because both tests
 * read that name back.
 */
package com.elrenix.myplaces

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.elrenix.myplaces.managers.PlaceUserManager
import com.elrenix.myplaces.services.Actions
import com.elrenix.myplaces.services.GeoLocationService
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyPlacesData", 0)
    /**
     * The order matters: fields and save pair these ids with value lists by position.
     */
    private val ids = listOf(R.id.timeIntervalEditText, R.id.distanceIntervalEditText, R.id.userNameEditText)

    @Before fun reset() {
        FirebaseFirestore.getInstance().clearPersistence()
        // locationListener is reached through the service class rather than through an instance,
        // so it is emptied to keep one test's listener out of the next.
        GeoLocationService.locationListener.clear()
        // Clearing drops any saved intervals, so the activity starts from its defaults.
        prefs.edit().clear().putString("userId", "u1").commit()
        PlaceUserManager().createUser("u1", "Old")
        // Lets the user document write finish before a test opens the activity.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun userName() = FirebaseFirestore.getInstance().collection("users").get().result.documents.single().get("userName")
    /**
     * Idles after setup so that work the activity queued on the main looper while starting has run
     * before fields reads it.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
    private fun fields(a: Activity) = ids.map { a.findViewById<EditText>(it).text.toString() }
    private fun save(a: Activity, values: List<String>) {
        ids.zip(values).forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        a.findViewById<Button>(R.id.saveSettingsButton).performClick()
        idle()
    }

    @Test fun savedSettingsReachServiceAndDb() {
        var s = open()
        // With nothing saved, the defaults are 5 and 10.0, and the distance is shown as a decimal.
        assertEquals(listOf("5", "10.0", "Old"), fields(s))
        save(s, listOf("10", "25", "New"))
        assertEquals("New", userName())
        s = open()
        // The typed 25 comes back as 25.0, so the distance is kept as a number rather than as the
        // typed text.
        assertEquals(listOf("10", "25.0", "New"), fields(s))

        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        val start = Intent(app, GeoLocationService::class.java).setAction(Actions.START.name)
        Robolectric.buildService(GeoLocationService::class.java, start).create().startCommand(0, 1)
        val req = shadowOf(lm).getLocationRequests(GPS_PROVIDER).single()
        // The saved 10 seconds become 10_000 ms in the request, and 25 becomes 25 metres.
        assertEquals(10_000L, req.intervalMillis)
        assertEquals(25f, req.minUpdateDistanceMeters, 0f)

        s.findViewById<Button>(R.id.logButton).performClick()
        assertEquals(LogActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }

    @Test fun emptyFieldIsRefused() {
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val s = c.get()
        // There is one case per field; the third uses a single space, so a blank name is refused
        // like an empty one.
        for (values in listOf(listOf("", "25", "New"), listOf("10", "", "New"), listOf("10", "25", " "))) {
            // Resetting makes getLatestAlertDialog return this case's dialog rather than the
            // previous one.
            ShadowAlertDialog.reset()
            save(s, values)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(values.toString(), app.getString(R.string.empty_field), shadowOf(dialog).message)
            dialog.dismiss()
        }
        assertFalse(s.isFinishing)
        // A refused save writes neither interval key, both of which reset had removed.
        assertFalse(prefs.contains("location_time_interval") || prefs.contains("location_distance_interval"))
        assertEquals("Old", userName())

        // the message is shown again after a re-creation, e.g. a rotation
        save(s, listOf("", "25", "New"))
        // Resetting before recreating means the dialog checked afterwards can only have been shown
        // by the re-created activity.
        ShadowAlertDialog.reset()
        c.recreate()
        idle()
        assertEquals(app.getString(R.string.empty_field), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
