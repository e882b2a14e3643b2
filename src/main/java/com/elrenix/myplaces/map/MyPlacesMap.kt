/*
 * Wraps a GoogleMap and the fused location client. getLocation stores the last known device
 * location in readLocation and calls back on every path, with an empty-provider Location when no
 * fix is available. setMapLocation must run before clear, drawTrack or drawPlaceImages, since it
 * assigns the lateinit map they use; it also keeps at most one position marker. drawTrack joins
 * recorded points into a blue polyline, and drawPlaceImages adds one image marker per located
 * place, tagged with that Place.
 */
package com.elrenix.myplaces.map

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.util.Log

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil
import com.elrenix.myplaces.AppSingleton
import com.elrenix.myplaces.extensions.loadIcon
import com.elrenix.myplaces.models.Place
import com.elrenix.myplaces.models.PlaceLocationData
import com.elrenix.myplaces.utils.OkCallback

class MyPlacesMap(activity: Activity) {

    private lateinit var map: GoogleMap
    private var marker: Marker? = null
    private lateinit var markerOptions: MarkerOptions
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)

    /**
     * Its latitude and longitude default to 0.0, which setMapLocation and drawPlaceImages treat as
     * having no position.
     */
    var readLocation: Location = Location("")

    private fun isLocationEnabled(): Boolean{
        val manager = AppSingleton.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS or the network provider being on counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The lint check is suppressed, so the caller must already hold location permission;
     * lastLocation throws SecurityException without it.
     */
    @SuppressLint("MissingPermission")
    fun getLocation(callback: OkCallback){
        if (!isLocationEnabled()){
            Log.e("ROZEN", "Location is disabled.")
            readLocation = Location("")
            // The callback runs on every path, so readLocation should be read inside it, not right
            // after getLocation returns.
            callback.Invoke()
        } else {
            val task = fusedLocationClient.lastLocation
            task.addOnSuccessListener {
                // lastLocation yields null when the device has no cached fix.
                if (it == null) {
                    Log.e("ROZEN", "Location not found.")
                    readLocation = Location("")
                    callback.Invoke()
                } else {
                    readLocation = it
                    callback.Invoke()
                }
            }
            task.addOnFailureListener {
                Log.e("ROZEN", "Location not read: ${it.message}")
                readLocation = Location("")
                callback.Invoke()
            }
        }
    }

    companion object {
        private const val DEFAULT_ZOOM = 12.5f
        private const val IMAGE_MAP_HEIGHT = 128
        private const val IMAGE_MAP_WIDTH = 128
    }

    fun setMapLocation(m: GoogleMap, position: LatLng){
        map = m
        // (0, 0) means no position: the old marker is removed and the camera stays where it was.
        if(position.latitude == 0.0 && position.longitude == 0.0){
            marker?.remove()
        } else {
            Log.d("ROZEN", "Read location data: $position")
            // This uses zoom 13 instead of DEFAULT_ZOOM.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13f))
            map.mapType = GoogleMap.MAP_TYPE_NORMAL

            marker?.remove()
            markerOptions = MarkerOptions().position(position)
            marker = map.addMarker(markerOptions)!!
        }
    }

    fun clear(){ map.clear() }

    fun calculateDistance(p1: LatLng, p2: LatLng): Double{
        return SphericalUtil.computeDistanceBetween(p1, p2)
    }

    fun drawTrack(list: List<PlaceLocationData>){
        val polyLineOptions = PolylineOptions()
            .width(5F)
            .color(Color.BLUE)
            .geodesic(true)
        // Points are joined in list order.
        for(ll in list) polyLineOptions.add(ll.location)
        map.addPolyline(polyLineOptions)

        // Centers on the middle point: size 5 gives index 2 and size 4 also gives index 2; an
        // empty list throws IndexOutOfBoundsException here.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(list[(list.size/2)].location, DEFAULT_ZOOM))
    }

    fun drawPlaceImages(ctx: Context, list: ArrayList<Place>){
        for(place in list){
            // Places at (0, 0) are taken as having no location and get no marker.
            if(place.latitude == 0.0 && place.longitude == 0.0) continue
            val m = map.addMarker(MarkerOptions()
                .position(LatLng(place.latitude, place.longitude))
                .title(place.description)) ?: continue
            // Uses the first image URI, so each place needs at least one, drawn as a 128 by 128
            // icon.
            m.loadIcon(ctx, place.imageUri[0] , IMAGE_MAP_WIDTH, IMAGE_MAP_HEIGHT)
            // The Place is stored on the marker so it can be read back from a clicked marker.
            m.tag = place
        }
    }
}
