/*
 * Lets the user start and stop the background location tracking and shows the distance and average
 * speed of today's newest track. In onStart the screen binds to GeoLocationService without
 * creating it, and the connection callbacks enable Start or Stop from the binder's isStopped().
 * While the screen is resumed, a main-thread runnable repeats every three seconds: it updates the
 * buttons and reads the newest track file into BikeDataFragment. Start sends the START action
 * through startForegroundService and Stop sends STOP through startService. The other two buttons
 * open the stats screen for the typed date and the all-routes screen.
 */
package com.elrenix.myplaces

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elrenix.myplaces.fragments.BikeDataFragment
import com.elrenix.myplaces.map.MyPlacesMap
import com.elrenix.myplaces.services.Actions
import com.elrenix.myplaces.services.GeoLocationService
import com.elrenix.myplaces.utils.Helper
import java.io.File
import java.time.temporal.ChronoUnit

class BikingActivity : AppCompatActivity() {

    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var dateEditText: EditText
    private lateinit var bikeStatsButton: Button
    private lateinit var allRoutesButton: Button
    private lateinit var bikeDataFragment: BikeDataFragment
    private lateinit var myPlacesMap: MyPlacesMap
    /**
     * Null while no service is connected; setButtons then counts tracking as not running, so Start
     * is enabled.
     */
    private var binder: GeoLocationService.LocalBinder? = null
    /**
     * The handler uses the main looper, so refresh runs on the UI thread and may touch the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val REFRESH_MILLIS = 3000L
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service as? GeoLocationService.LocalBinder
            setButtons()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            setButtons()
        }
    }

    private val refresh = object : Runnable {
        override fun run() {
            setButtons()
            showTrackData()
            // Reposts itself; only removeCallbacks in onPause ends the chain.
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biking)

        // Both fine and coarse location must be granted. Request code 1 must match the check in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                1
            )
        }

        setView()
        addHandlers()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denied permission, or an interrupted request, closes the screen.
        if (requestCode == 1 && (grantResults.isEmpty() || grantResults.any { it == PackageManager.PERMISSION_DENIED })) {
            Log.v("ROZEN", "Device's location permission not granted.")
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // No BIND_AUTO_CREATE: the screen connects only to a service that has been started.
        bindService(Intent(this, GeoLocationService::class.java), connection, 0)
    }

    override fun onResume() {
        super.onResume()
        // post rather than postDelayed, so the first refresh runs at once on resume; the paired
        // removal in onPause keeps one chain per resumed period.
        handler.post(refresh)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refresh)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bindService call in onStart.
        unbindService(connection)
    }

    private fun setView() {
        startButton = findViewById(R.id.startButton)
        stopButton = findViewById(R.id.stopButton)
        dateEditText = findViewById(R.id.dateEditText)
        bikeStatsButton = findViewById(R.id.bikeStatsButton)
        allRoutesButton = findViewById(R.id.allRoutesButton)
        bikeDataFragment = supportFragmentManager.findFragmentById(R.id.bikeDataFragment) as BikeDataFragment
        myPlacesMap = MyPlacesMap(this)
        // Prefills today's date; whatever text the field holds is sent as the "date" extra by the
        // stats button.
        dateEditText.setText(GeoLocationService.currentDate())
    }

    private fun addHandlers() {
        startButton.setOnClickListener {
            startForegroundService(Intent(this, GeoLocationService::class.java).setAction(Actions.START.name))
        }

        stopButton.setOnClickListener {
            startService(Intent(this, GeoLocationService::class.java).setAction(Actions.STOP.name))
        }

        bikeStatsButton.setOnClickListener {
            val statsIntent = Intent(this, BikeStatsActivity::class.java)
            statsIntent.putExtra("date", dateEditText.text.toString())
            startActivity(statsIntent)
        }

        allRoutesButton.setOnClickListener {
            startActivity(Intent(this, AllRoutesActivity::class.java))
        }
    }

    private fun setButtons() {
        // True only when a binder is present and the service is not stopped: a null binder gives
        // null == false, which is false.
        val running = binder?.isStopped() == false
        startButton.isEnabled = !running
        stopButton.isEnabled = running
    }

    /**
     * Shows the distance and the average speed of today's newest track file.
     */
    private fun showTrackData() {
        // The !! throws if external storage has no Documents folder.
        val folder = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        val date = GeoLocationService.currentDate()
        // Track files are numbered from 1 upward; the loop stops at the first missing number, and
        // the one before it is the newest. Example: with -1 and -2 present, index ends at 3 and -2
        // is read. A gap hides any later numbers.
        var index = 1
        while (File(folder, "location_$date-$index.txt").exists()) index++
        if (index == 1) return
        val locationData = Helper().readLocationData(File(folder, "location_$date-${index - 1}.txt").path)
        // With fewer than two fixes there is neither a leg nor a time span, and the fields keep
        // what they showed before.
        if (locationData.size < 2) return

        var distance = 0.0
        // Adds up the consecutive legs; the sum is divided by 1000 for display in km, so it is
        // treated as metres.
        for (i in 0 until locationData.size - 1) {
            distance += myPlacesMap.calculateDistance(locationData[i].location, locationData[i + 1].location)
        }
        // The track times are times of day, so a track that passes midnight gives a negative span,
        // and the next line turns that into a speed of 0.0.
        val seconds = ChronoUnit.SECONDS.between(locationData.first().time, locationData.last().time).toDouble()
        // km divided by hours. Example: 5000 m over 1200 s is 5 km / (1/3 h) = 15 km/h.
        val speed = if (seconds > 0) (distance / 1000.0) / (seconds / 3600.0) else 0.0
        bikeDataFragment.setDistance(resources.getString(R.string.distance_km, distance / 1000.0))
        bikeDataFragment.setAverageVelocity(resources.getString(R.string.speed_kmh, speed))
    }
}
