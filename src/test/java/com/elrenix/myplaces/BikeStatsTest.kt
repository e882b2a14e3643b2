/*
 * Checks BikeStatsActivity. It receives a date in the "date" extra and fills two charts from that
 * date's numbered track files, one for distance and one for speed. The helper writes files named
 * location_2020_1_5-n.txt in the time and position line format. The three tracks are expected to
 * form one series. Categories are elapsed whole minutes from the first fix: 123 s is "2min" and
 * 333 s is "5min". Distance is cumulative km, and speed is each step's km/h, for example 1223.15 m
 * / 123 s × 3.6 = 35.799. A date without tracks gives empty charts and the no_date toast.
 */
package com.elrenix.myplaces

import android.content.Intent
import android.os.Environment
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BikeStatsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun track(n: Int, vararg p: Pair<String, Double>) =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "location_2020_1_5-$n.txt")
            .writeText(p.joinToString("") { "${it.first}\n${it.second} 21.0\n" })

    /**
     * Returns the models of both chart views, distance first and speed second, so callers can
     * destructure them.
     */
    private fun charts(date: String) =
        Robolectric.buildActivity(BikeStatsActivity::class.java, Intent().putExtra("date", date)).setup().get().let { a ->
            listOf(R.id.aa_chart_view, R.id.aa_chart_view2).map { a.findViewById<AAChartView>(it).chartModel }
        }

    @Test
    fun chartsJoinTheDatesTracksAndUnknownDateSaysSo() {
        // a record 3 s after the first is skipped, so 0.011° of latitude = 1223.15 m in 123 s,
        // then 0.01° = 1111.95 m in 180 s and 0 m in 30 s
        track(1, "10_00_00" to 52.0, "10_00_03" to 52.001, "10_02_03" to 52.011)
        // A lone point at 52.5 that adds no step to the expected series.
        track(2, "10_03_00" to 52.5)
        // Track 3's first fix steps 180 s and 0.01° on from track 1's last fix. The second fix, 30
        // s later at the same spot, gives 0 km and 0.0 km/h.
        track(3, "10_05_03" to 52.021, "10_05_33" to 52.021)
        val (distance, speed) = charts("2020_1_5")
        // No toast is allowed for a date that has tracks.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertArrayEquals(arrayOf("2min", "5min", "5min"), distance.categories)
        assertArrayEquals(distance.categories, speed.categories)
        assertArrayEquals(arrayOf<Any>(1.223, 2.335, 2.335), (distance.series[0] as AASeriesElement).data)
        assertArrayEquals(arrayOf<Any>(35.799, 22.239, 0.0), (speed.series[0] as AASeriesElement).data)

        // There are no files for 2020_1_6, so the distance chart is empty and the no_date toast
        // must be the latest one.
        assertEquals(0, charts("2020_1_6")[0].categories.size)
        assertEquals(app.getString(R.string.no_date), ShadowToast.getTextOfLatestToast())
    }
}
