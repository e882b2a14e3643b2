package com.elrenix.myplaces.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import com.google.android.gms.maps.model.LatLng
import com.elrenix.myplaces.models.PlaceLocationData
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class Helper {

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * A new, uniquely named JPEG file in the app's external Pictures folder, where PlaceManager
     * also looks for the images of a place.
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: throw IOException("External storage is not available")
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    /**
     * Reads a track file of GeoLocationService: per fix an "HH_MM_SS" line, then a "lat lon" line.
     */
    fun readLocationData(path: String): List<PlaceLocationData> {
        val locationData = mutableListOf<PlaceLocationData>()
        val lines = File(path).readLines().filter { it.isNotBlank() }
        var i = 0
        while (i < lines.size - 1) {
            val time = LocalTime.parse(lines[i].trim(), TIME_FORMAT)
            val (lat, lon) = lines[i + 1].trim().split(" ")
            locationData.add(PlaceLocationData(time, LatLng(lat.toDouble(), lon.toDouble())))
            i += 2
        }
        return locationData
    }

    companion object {
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH_mm_ss")
    }
}
