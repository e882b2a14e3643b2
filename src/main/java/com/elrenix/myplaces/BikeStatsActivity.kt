/*
 * Draws two line charts for one date: cumulative distance and per-segment speed against elapsed
 * minutes. readData joins the route files numbered 1, 2, … for the date, stopping at the first
 * missing number. drawData walks consecutive point pairs, drops points too close in time, and
 * fills the label, distance and speed lists that feed both charts.
 */
package com.elrenix.myplaces

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import com.elrenix.myplaces.map.MyPlacesMap
import com.elrenix.myplaces.models.PlaceLocationData
import com.elrenix.myplaces.utils.Helper

import java.io.File
import java.time.temporal.ChronoUnit

class BikeStatsActivity : AppCompatActivity() {

    private val storageFile: File = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
    private lateinit var aaChartView: AAChartView
    private lateinit var aaChartView2: AAChartView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bike_stats)
        setView()
        // If the extra is missing, toString() yields the text "null". That is not empty, so
        // readData runs and shows the no-date toast.
        drawData(intent.getStringExtra("date").toString())
    }

    private fun setView() {
        aaChartView = findViewById(R.id.aa_chart_view)
        aaChartView2 = findViewById(R.id.aa_chart_view2)
    }

    /**
     * For example, if files -1, -2 and -4 exist, only 1 and 2 are read. A missing -1 shows a toast
     * and returns empty. Points from successive files are appended directly, so the gap between
     * two files becomes one segment in drawData.
     */
    private fun readData(date: String): List<PlaceLocationData> {
        val routeData = mutableListOf<PlaceLocationData>()
        var fileName = ""
        var i = 0
        do {
            i++
            fileName = storageFile.path + "/location_" + date + "-" + i + ".txt"
            if (!File(fileName).exists()) {
                if (i == 1) {
                    Toast.makeText(
                        AppSingleton.getContext(),
                        resources.getString(R.string.no_date),
                        Toast.LENGTH_SHORT
                    ).show()
                    return mutableListOf()
                }
                return routeData
            }

            val locationData = Helper().readLocationData(fileName)

            // skip files with fewer than two points
            if (locationData.size < 2) {
                // In a do-while, continue jumps to the `true` condition, so the loop moves on to
                // the next file number.
                continue
            }
            routeData.addAll(locationData)
        } while (true)
    }

    private fun drawData(date: String)
    {
        if (date.isNotEmpty()) {
            val labels = arrayListOf<String>()
            var distances = arrayListOf<Double>()
            var speeds = arrayListOf<Double>()
            val locationData = readData(date).toMutableList()
            val map = MyPlacesMap(this)
            var i = 0
            var totalSeconds = 0.0
            var totalDistance = 0.0
            Log.d("MyPlaces", "locationData count: ${locationData.size} for date: ${date}")
            // i advances only when a pair is kept, because removing i + 1 brings a new neighbour
            // into that slot.
            while (i < locationData.size - 1) {
                val distance =
                    map.calculateDistance(locationData[i].location, locationData[i + 1].location)

                val dateTime1 = locationData[i].time
                val dateTime2 = locationData[i + 1].time
                val secondsBetween = ChronoUnit.SECONDS.between(dateTime1, dateTime2).toDouble()

                // skip records less than 5 seconds apart; the next record is then measured from
                // this one, so no distance is lost
                if (secondsBetween < 5) {
                    // For example, with times 0 s, 3 s and 8 s, the 3 s point is removed and the
                    // next pair measures 0 s to 8 s.
                    locationData.removeAt(i + 1)
                    continue
                }
                totalSeconds += secondsBetween
                totalDistance += distance

                // The label is cumulative elapsed minutes, truncated, so 150 s becomes "2min".
                // Nearby points can share the same label.
                labels.add("${(totalSeconds / 60.0).toInt()}min")

                distances.add("%.3f".format(totalDistance / 1000.0).replace(',', '.')
                    .toDouble())
                // secondsBetween is at least 5 here, so it never divides by zero. For example, 100
                // over 10 s gives 0.1 / (10 / 3600) = 36.0.
                speeds.add(
                    "%.3f".format((distance / 1000.0) / (secondsBetween / 3600.0))
                        .replace(',', '.').toDouble()
                )
                i++
            }
            // Both charts share the same labels, so each distance and each speed lines up with the
            // same elapsed-minute category.
            val chartModel = AAChartModel()
                .chartType(AAChartType.Line)
                .title(resources.getString(R.string.graphS))
                .subtitle(resources.getString(R.string.distance_graph))
                .yAxisTitle(resources.getString(R.string.total_distance))
                .backgroundColor("#3cc0d7")
                .dataLabelsEnabled(false)
                .legendEnabled(false)
                .categories(labels.toTypedArray())
                .series(
                    arrayOf(
                        AASeriesElement()
                            .data(distances.toArray())
                    )
                )

            val chartModel2 = AAChartModel()
                .chartType(AAChartType.Line)
                .title(resources.getString(R.string.graphV))
                .subtitle(resources.getString(R.string.speed_graph))
                .yAxisTitle(resources.getString(R.string.total_velocity))
                .backgroundColor("#3cc0d7")
                .dataLabelsEnabled(false)
                .legendEnabled(false)
                .categories(labels.toTypedArray())
                .series(
                    arrayOf(
                        AASeriesElement()
                            .data(speeds.toArray())
                    )
                )
            aaChartView.aa_drawChartWithChartModel(chartModel)
            aaChartView2.aa_drawChartWithChartModel(chartModel2)
        }
    }
}
