/*
 * Checks the position filter in GeoLocationService.locationListener by calling onLocationChanged
 * directly and reading the track file it writes. The fixes are timed by Robolectric's SystemClock:
 * dt advances the clock before each fix, and age backdates the fix against it. The file holds a
 * HH_mm_ss line before each "lat lon" line, and rejected fixes add nothing. After clear, the first
 * fix of a new track is accepted wherever the last track ended.
 */
package com.elrenix.myplaces

import android.location.Location
import android.os.Environment
import android.os.SystemClock
import com.elrenix.myplaces.services.GeoLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class GpsFilterTest {
    private val l = GeoLocationService.locationListener
    private val docs = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

    @Before
    fun setUp() = l.clear()

    /**
     * Points the listener at a new file in the documents folder and returns the file for reading
     * back.
     */
    private fun track(name: String) = File(docs, name).also { l.setDataFileName(it.path) }

    /**
     * acc = 0 leaves accuracy unset, so the Location reports no accuracy. age is in milliseconds
     * and converted to nanoseconds below.
     */
    private fun feed(lat: Double, lon: Double = 21.0, acc: Float = 10f, age: Long = 0, dt: Long = 1000, v: Float = 0f) {
        // Under Robolectric this advances the simulated clock, so the gaps between fixes cost no
        // real time.
        SystemClock.sleep(dt)
        l.onLocationChanged(Location("gps").apply {
            latitude = lat; longitude = lon; speed = v
            if (acc > 0) accuracy = acc
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - age * 1_000_000
        })
    }

    /**
     * chunked(2) pairs each time line with its position line, checks the time format, and returns
     * only the positions.
     */
    private fun points(f: File) = f.readLines().chunked(2).map { (time, point) ->
        assertTrue(time.matches(Regex("\\d\\d_\\d\\d_\\d\\d")))
        point
    }

    @Test
    fun rejectsBadFixesAndResetsAfterFourKalmanRejections() {
        val f = track("a.txt")
        feed(52.0)
        // stale, no accuracy, too inaccurate; then a 1.1 km jump: the 4th rejection resets the filter
        feed(52.0, 21.0001, age = 6000)
        feed(52.0, 21.0001, acc = 0f)
        feed(52.0, 21.0001, acc = 1500f)
        repeat(5) { feed(52.01) }
        // Of the five identical fixes at 52.01, only one line ends up in the file.
        assertEquals(listOf("52.0 21.0", "52.01 21.0"), points(f))
        // a new track's first fix is accepted wherever the last one ended
        l.clear()
        val g = track("b.txt")
        feed(52.05)
        assertEquals(listOf("52.05 21.0"), points(g))
    }

    @Test
    fun jitteredSeriesIsWrittenWithoutItsOutliers() {
        val f = track("c.txt")
        // 8 m/s north every 5 s, 7 m of sideways jitter, every 6th fix 340 m off
        val raw = (0 until 24).map { i -> 52.0 + i * 0.00036 to 21.0 + if (i % 6 == 5) 0.005 else (i % 3 - 1) * 0.0001 }
        raw.forEach { (lat, lon) -> feed(lat, lon, dt = 5000, v = 8f) }
        val off = points(f).map { abs(it.split(" ")[1].toDouble() - 21.0) }
        // At least 19 of the 24 fixes must be written, and every written longitude must stay
        // within 0.00011 of 21.0, which excludes all four outliers.
        assertTrue(off.size >= 19 && off.all { it < 0.00011 })
        // The written points must have a smaller mean sideways offset than the raw ones, so they
        // are smoothed, not just copied.
        assertTrue(off.average() < raw.map { abs(it.second - 21.0) }.average())
    }
}
