/*
 * Drives two rides through BikingActivity with a GeoLocationService instance that Robolectric
 * creates and binds to the activity. send clicks a button, replays the newest service start intent
 * into that instance and runs the looper 3 s. fix simulates a fresh GPS position and runs the
 * looper 10 s. Each ride must write a numbered track file for today, update the distance and speed
 * texts, and on stop write a _data.txt summary with time, distance and fix count. Afterwards the
 * stats and all-routes buttons must start their screens.
 */
package com.elrenix.myplaces

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import com.elrenix.myplaces.services.GeoLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BikingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val docs = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * locationListener is shared through GeoLocationService, so it is cleared before each test to
     * drop state from other tests in the same JVM.
     */
    @Before
    fun setUp() = GeoLocationService.locationListener.clear()

    @Test
    fun recordsTracksShowsThemAndOpensStatsAndRoutes() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val svc = Robolectric.buildService(GeoLocationService::class.java).create()
        // Makes the activity's bindService receive this service's binder, so the activity and the
        // test drive the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, GeoLocationService::class.java), svc.get().onBind(Intent()))
        val a = Robolectric.buildActivity(BikingActivity::class.java).setup().get()
        val start = a.findViewById<Button>(R.id.startButton)
        val stop = a.findViewById<Button>(R.id.stopButton)
        val text = { id: Int -> a.findViewById<TextView>(id).text.toString() }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        fun send(b: Button) {
            b.performClick()
            // generateSequence pulls started-service intents until null, which drains the queue.
            // last() then picks the newest one and throws if the click started none.
            svc.withIntent(generateSequence { shadowOf(app).nextStartedService }.last()).startCommand(0, 1)
            looper.idleFor(Duration.ofSeconds(3))
        }
        fun fix(lat: Double) {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 21.0; accuracy = 5f
                // The timestamp is set to the current clock so the fix is not rejected as stale.
                // GpsFilterTest shows a 6 s old fix being refused.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            looper.idleFor(Duration.ofSeconds(10))
        }
        // the newest <time>_data.txt; each track lasts 3 + 10 + 10 s on the test clock, with 2 fixes
        fun summary(metres: Double) {
            // The greatest file name is taken as the newest summary. The first two lines are
            // destructured, so the file needs a header and at least one row.
            val (head, row) = File(docs, docs.list()!!.filter { it.endsWith("_data.txt") }.max()).readLines()
            val (t, d, n) = row.split(",")
            assertEquals(listOf("Time,Distance,GPSCount", "23", "2"), listOf(head, t, n))
            // The distance is compared to within 0.1 m.
            assertEquals(metres, d.toDouble(), 0.1)
        }
        val c = Calendar.getInstance()
        // Calendar months start at 0, hence the +1. The parts are not zero-padded, matching the
        // track file names.
        val date = "${c.get(Calendar.YEAR)}_${c.get(Calendar.MONTH) + 1}_${c.get(Calendar.DATE)}"
        assertEquals(date, text(R.id.dateEditText))

        send(start)
        assertFalse(start.isEnabled)
        assertTrue(stop.isEnabled)
        // Starting a ride must have created this notification channel.
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("GELOCATION WRITING SERVICE CHANNEL"))
        fix(52.0)
        Thread.sleep(1000) // the track's times are wall-clock seconds
        fix(52.001)
        val track = File(docs, "location_$date-1.txt")
        val lines = track.readLines()
        // Even lines are times and odd lines are positions, so lines[1] and lines[3] are the two
        // fixes.
        assertEquals(listOf("52.0 21.0", "52.001 21.0"), listOf(lines[1], lines[3]))
        val f = DateTimeFormatter.ofPattern("HH_mm_ss")
        // The wall-clock seconds between the two recorded times, used below to derive the expected
        // speed.
        val s = ChronoUnit.SECONDS.between(LocalTime.parse(lines[0], f), LocalTime.parse(lines[2], f))
        // 0.001° of latitude is about 111.195 m, shown with three decimals in km.
        assertEquals("0.111 km", text(R.id.distanceTextView))
        // The speed is the 0.11119508 km divided by the recorded seconds and scaled to hours; with
        // s = 1 this is 400.3 km/h.
        assertEquals("%.1f km/h".format(0.11119508 * 3600 / s), text(R.id.velocityTextView))

        send(stop)
        assertTrue(start.isEnabled)
        assertFalse(stop.isEnabled)
        summary(111.27)
        fix(52.002) // after stop: not recorded
        // The track file must be unchanged: fixes arriving after stop are not written.
        assertEquals(lines, track.readLines())

        looper.idleFor(Duration.ofSeconds(60)) // a pause between rides
        send(start)
        fix(52.0)
        fix(52.002)
        // The second ride goes to a new file with suffix -2. Four lines mean two fixes.
        assertEquals(4, File(docs, "location_$date-2.txt").readLines().size)
        // The shown distance restarts for the new ride: 0.002° is about 0.222 km, not added to the
        // first ride's 0.111 km.
        assertEquals("0.222 km", text(R.id.distanceTextView))
        send(stop)
        summary(222.53)

        a.findViewById<Button>(R.id.bikeStatsButton).performClick()
        val stats = shadowOf(a).nextStartedActivity
        // The stats button passes today's date string in the "date" extra.
        assertEquals(date, stats.getStringExtra("date"))
        Robolectric.buildActivity(BikeStatsActivity::class.java, stats).setup()
        // No toast here means the stats screen found tracks for that date; an unknown date raises
        // no_date.
        assertNull(ShadowToast.getTextOfLatestToast())
        a.findViewById<Button>(R.id.allRoutesButton).performClick()
        assertEquals(AllRoutesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
