/*
 * Pairs a LocalTime with a map LatLng position as one value.
 */
package com.elrenix.myplaces.models

import com.google.android.gms.maps.model.LatLng
import java.time.LocalTime

data class PlaceLocationData(
    val time: LocalTime,
    val location: LatLng
)
