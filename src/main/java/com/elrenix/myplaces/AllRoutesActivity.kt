/*
 * Shows every recorded route on one map, sums the distance and time across all route files, and
 * places markers for stored and nearby places. Control runs from onCreate to setView, then
 * addHandlers, then the async map callback, then the location callback, then readAllRouteFiles,
 * then drawPlaceImages. readAllRouteFiles resets totalDistance and totalTime, and
 * computeDistanceAndTime adds to them once per file. The MapView gets each lifecycle event
 * forwarded to it, and tapping a place marker opens PlaceViewActivity.
 */
package com.elrenix.myplaces

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.map.MyPlacesMap
import com.elrenix.myplaces.models.Place
import com.elrenix.myplaces.models.PlaceLocationData
import com.elrenix.myplaces.utils.Helper

import java.io.File
import java.time.temporal.ChronoUnit

import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class AllRoutesActivity : AppCompatActivity(), GoogleMap.OnMarkerClickListener {

    /**
     * This is resolved when the activity is constructed, and `!!` throws if getExternalFilesDir
     * returns null, as it does when shared storage is unavailable.
     */
    private val storageFile: File = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
    private lateinit var map: MapView
    private lateinit var myPlacesMap: MyPlacesMap
    private lateinit var totalDistanceText: TextView
    private lateinit var totalTimeText: TextView
    /**
     * totalTime is kept in seconds, because computeDistanceAndTime adds ChronoUnit.SECONDS
     * differences to it.
     */
    private var totalDistance: Double = 0.0
    private var totalTime: Double = 0.0

    companion object {
        /**
         * The file-name prefix that readAllRouteFiles uses to pick route files.
         */
        const val LOCATION_FILE_NAME = "location_"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_routes)
        setView()
        addHandlers()
    }

    /**
     * MapView is not tied to the activity lifecycle on its own, so onResume, onPause, onDestroy
     * and onLowMemory each forward to it.
     */
    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map.onLowMemory()
    }

    private fun setView() {
        map = findViewById(R.id.mapAllRoutesView)
        totalDistanceText = findViewById(R.id.allDistanceTextView)
        totalTimeText = findViewById(R.id.totalTimeTextView)
    }

    private fun addHandlers() {
        val activity = this
        // The MapView must receive onCreate before getMapAsync. Passing null restores no saved map
        // state.
        map.onCreate(null)
        map.getMapAsync { googleMap ->
            googleMap?.apply {
                uiSettings.isZoomControlsEnabled = false
                uiSettings.isCompassEnabled = true
                uiSettings.isMyLocationButtonEnabled = true
                @Suppress("MissingPermission")
                isMyLocationEnabled = true
                setOnMarkerClickListener(activity)
            }
            activity.let { context ->
                MapsInitializer.initialize(context.applicationContext)
                myPlacesMap = MyPlacesMap(context)
                // Route totals and place markers are produced only inside this callback, so
                // nothing is read until a location arrives.
                myPlacesMap.getLocation {
                    val location = myPlacesMap.readLocation
                    LatLng(
                        location.latitude,
                        location.longitude
                    ).let {
                        myPlacesMap.setMapLocation(googleMap!!, it)
                        readAllRouteFiles(it)
                    }
                }
            }
        }
    }

    /**
     * Distance is summed over each pair of consecutive points, while time is only last minus
     * first, so pauses inside a route count. For points at 10:00:00, 10:00:10 and 10:05:00, 300 s
     * is added. Lists with fewer than two points add nothing.
     */
    private fun computeDistanceAndTime(locationList: List<PlaceLocationData>) {
        if (locationList.size >= 2) {
            myPlacesMap.drawTrack(locationList)
            var i = 0
            while (i < locationList.size - 1) {
                totalDistance += myPlacesMap.calculateDistance(
                    locationList[i].location, locationList[i + 1].location
                )
                i++
            }

            val dateTime1 = locationList.first().time
            val dateTime2 = locationList.last().time
            val timeDiff =
                ChronoUnit.SECONDS.between(dateTime1, dateTime2).toDouble()

            // only routes lasting longer than a second count towards the total time
            if (timeDiff > 1) {
                totalTime += timeDiff
            }
        }
    }

    private fun readAllRouteFiles(loc: LatLng) {
        totalDistance = 0.0
        totalTime = 0.0
        // listFiles returns null if the directory can't be read, and then the forEach below does
        // nothing.
        val files = storageFile.listFiles { file ->
            // Keep only the location_*.txt route files
            file.isFile && file.name.startsWith(LOCATION_FILE_NAME) && file.name.endsWith(".txt")
        }
        val helper = Helper()
        files?.forEach {
            val locationList = helper.readLocationData(it.path)
            computeDistanceAndTime(locationList)
        }
        val traveledDistance = resources.getString(R.string.total_distance)
        val traveledTime = resources.getString(R.string.total_time)

        // "%.3f" uses the default locale, so the separator may be a comma. For example, 12345.6 /
        // 1000 shows "12.346", and 5400 s / 3600 shows "1.50".
        totalDistanceText.text = "$traveledDistance ${"%.3f".format(totalDistance / 1000.0)}"
        totalTimeText.text = "$traveledTime ${"%.2f".format(totalTime / 3600.0)}"
        drawPlaceImages(myPlacesMap, loc)
    }

    /**
     * draw the stored places and the places in close range
     */
    private fun drawPlaceImages(map: MyPlacesMap, loc: LatLng) {
        // Stored places are drawn first. The close-range results then have those ids removed so no
        // place is drawn twice.
        val oldPlaces = PlaceManager().readPlaces()
        map.drawPlaceImages(applicationContext, oldPlaces)

        PlaceManager().getAllPlacesInCloseRange(
            loc,
        ) { places ->
            if (places.isNotEmpty()) {
                val newPlaces = ArrayList(places)
                map.drawPlaceImages(
                    applicationContext, removeMatchingPlaces(newPlaces, oldPlaces)
                )
            }
        }
    }

    // Returns the places of arr whose ids do not appear in list
    fun removeMatchingPlaces(arr: ArrayList<Place>, list: ArrayList<Place>): ArrayList<Place> {
        // This works on a copy so that arr is not changed while it is iterated. For arr ids
        // [1,2,3] and list ids [2], the result is [1,3].
        val newList = ArrayList(arr)
        for (place in list) {
            for (newplace in arr) {
                if (place.id == newplace.id) {
                    newList.remove(newplace)
                }
            }
        }
        return newList
    }

    /**
     * Only markers whose tag is a Place open the view, with the place serialized under the "place"
     * extra. NEW_TASK is set because the start uses the application context. Returning false keeps
     * the map's default marker behaviour.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        marker.tag?.let {
            (it as? Place)?.let { place ->
                Intent(applicationContext, PlaceViewActivity::class.java).apply {
                    putExtra("place", PlaceManager.encodeToString(place))
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    applicationContext.startActivity(this)
                }
            }
        }
        return false
    }
}
