/*
 * Runs a foreground Android service that records a GPS track, driven by START and STOP action
 * intents. START picks a fresh per-day track file, resets the shared listener, shows a
 * notification, registers for location updates at intervals read from preferences, and takes a
 * timed partial wake lock. Each fix passes age, accuracy and Kalman-deviation checks, and accepted
 * fixes are appended with the time of day to the track file and kept for the distance total. STOP
 * writes a summary file from that state, clears it, unregisters the listener, releases the wake
 * lock and stops the service. The listener lives in the companion object, so one instance and its
 * lists and filter are shared by every service instance in the process.
 */
package com.elrenix.myplaces.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.elrenix.myplaces.AppSingleton
import com.elrenix.myplaces.BikingActivity
import com.elrenix.myplaces.MainActivity
import com.elrenix.myplaces.R
import com.elrenix.myplaces.SettingsActivity
import com.elrenix.myplaces.utils.KalmanLatLong

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class GeoLocationService : Service() {
    /**
     * Set in startService and released in stopService only if still held, since the lock is
     * acquired with a timeout.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards startService against repeated START intents and is reset at the end of stopService.
     */
    private var isServiceStarted = false
    /**
     * Cleared on every onStartCommand and set by stopService, so after a STOP intent it reads true
     * through LocalBinder.isStopped.
     */
    private var isStopped = false
    private var locationManager: LocationManager? = null

    /**
     * Hands in-process clients a direct reference to this service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService() : GeoLocationService {return this@GeoLocationService}
        fun isStopped() : Boolean {return getService().isStopped}
        }


    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Reset before dispatch, so a STOP intent still ends with the flag true because
        // stopService sets it afterwards.
        isStopped = false
        Log.d("ROZEN", "GeoLocationService: onStartCommand executed with startId: $startId")
        if (intent != null) {
            val action = intent.action
            Log.d("ROZEN", "using an intent with action $action")
            when (action) {
                Actions.START.name -> startService()
                Actions.STOP.name -> stopService()
                else -> Log.w("ROZEN", "GeoLocationService: This should never happen. No action in the received intent")
            }
        } else {
            // Nothing is registered on this path; location updates resume only when a START intent
            // arrives.
            Log.d("ROZEN", "with a null intent. It has been probably restarted by the system.")
        }

        // by returning this we make sure the service is restarted if the system kills the service
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        if(locationManager == null)
            // Looked up once per service instance; startService and stopService skip all location
            // calls while it is null.
            locationManager = applicationContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        Log.d("ROZEN", "GeoLocationService: the service has been created")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ROZEN", "GeoLocationService: the service has been destroyed")
    }

    companion object {
        /**
         * Wake lock timeout in milliseconds: 10 × 60 × 1000.
         */
        private const val TEN_MINUTES = 600_000L

        // The date part of the track file names, also shown by BikingActivity.
        fun currentDate(): String {
            val calendar = Calendar.getInstance()
            // Calendar.MONTH is zero-based, hence the +1, and no field is zero-padded, so month 3,
            // day 5 gives YEAR_3_5.
            return "${calendar.get(Calendar.YEAR)}_${calendar.get(Calendar.MONTH) + 1}_${calendar.get(Calendar.DATE)}"
        }

        /**
         * A single listener shared by all service instances, so its state outlives any one service
         * until clear runs.
         */
        val locationListener: LTRLocationListener = LTRLocationListener()

    class LTRLocationListener : LocationListener {
        private var gpsCount : Int = 0
        // Milliseconds on the elapsed-realtime clock, the same base as
        // Location.elapsedRealtimeNanos, so the run-relative times passed to the filter compare
        // like with like.
        private var runStartTimeInMillis = SystemClock.elapsedRealtimeNanos() / 1000000
        // Speed of the last accepted fix, used as the Kalman process-noise value for the next fix.
        private var currentSpeed = 0.0f // meters/second
        // Accepted fixes only; saveLog sums the distances between neighbours in this list.
        private val locationList = java.util.ArrayList<Location>()
        // This and the next three lists collect fixes rejected for each reason; they are only ever
        // added to and cleared.
        private val oldLocationList = java.util.ArrayList<Location>()
        private val noAccuracyLocationList = java.util.ArrayList<Location>()
        private val inaccurateLocationList = java.util.ArrayList<Location>()
        private val kalmanNGLocationList = java.util.ArrayList<Location>()

        override fun onLocationChanged(location: Location) {
            // Counts every fix delivered, accepted or rejected, so the summary's GPSCount is not
            // the number of track points.
            gpsCount++;
            filterAndAddLocation(location)
        }

        override fun onProviderDisabled(provider: String) {
            when(provider)
                {
                LocationManager.GPS_PROVIDER -> {
                    notifyLocationProviderStatusUpdated(false)
                }
            }
        }

        override fun onProviderEnabled(provider: String) {
            when(provider)
            {
                LocationManager.GPS_PROVIDER -> {
                    notifyLocationProviderStatusUpdated(true)
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        // Replaced by a fresh instance on clear and after too many consecutive rejections.
        private  var kalmanFilter = KalmanLatLong(3f)
        // Use this function to notify your UI when the location
        // provider is enabled/disabled
        private  fun notifyLocationProviderStatusUpdated(
            isLocationProviderAvailable: Boolean
        ) {
        }

        // Resolved on every access; the !! throws if the external documents directory is
        // unavailable.
        private val storageFile get() = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

        // Stays empty until setDataFileName runs, and filterAndAddLocation appends to this path,
        // so it must be set before fixes arrive.
        private var dataFileName : String = ""

        fun setDataFileName(fileName : String)
        {
            dataFileName = fileName;
        }

        fun clear()
        {
            // Resets all per-run state; called at START and again after saveLog on STOP.
            gpsCount = 0
            runStartTimeInMillis = SystemClock.elapsedRealtimeNanos() / 1000000
            currentSpeed = 0.0f // meters/second
            locationList.clear()
            oldLocationList.clear()
            noAccuracyLocationList.clear()
            inaccurateLocationList.clear()
            kalmanNGLocationList.clear()
            // The filter's state and timestamps belong to the old run clock and position.
            kalmanFilter = KalmanLatLong(3f)
        }

        fun saveLog()
        {
            // Whole seconds since the run clock was last reset; integer division drops the
            // remainder, so 59,999 ms gives 59.
            val timeInSeconds : Long = (SystemClock.elapsedRealtimeNanos() / 1000000 - runStartTimeInMillis) / 1000L
            var totalDistance : Float = 0.0f
            // With zero or one accepted fix, the range 0 until size-1 is empty and the distance
            // stays 0; fixes 10 m then 15 m apart give 25.
            for(i in 0 until locationList.size - 1)
                totalDistance += locationList[i].distanceTo(locationList[i+1])

            saveLog(timeInSeconds, totalDistance.toDouble(), gpsCount)
        }

        // Locks on the listener instance, so two saves cannot write at the same time.
        @Synchronized
        fun saveLog(timeInSeconds: Long, distanceInMeters: Double, gpsCount: Int)
        {
            // The name has minute resolution, so two saves within the same minute write to the
            // same file.
            val simpleDateFormat = SimpleDateFormat(
                "yyyy_MMdd_HHmm",
                Locale.ROOT
            )
            val date = Date()
            val currentTime: String = simpleDateFormat.format(date)
            // Built outside the try below, so a failure resolving storageFile propagates to the
            // caller instead of being caught here.
            val fileName: String =  storageFile.path + "/" + currentTime + "_data.txt"
            Log.d("ROZEN", "GeoLocationService: saving to $fileName")

            var writer: FileWriter? = null
            try {
                // false truncates, so each summary file holds just one header line and one data
                // line.
                writer = FileWriter(fileName, false)
                writer.append("Time,Distance,GPSCount\n")
                writer.append("$timeInSeconds,$distanceInMeters,$gpsCount\n")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    writer?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // returns an age of the given location in milliseconds
        private fun getLocationAge(newLocation: Location): Long {
            val currentTimeInMilli: Long = SystemClock.elapsedRealtimeNanos() / 1000000
            val locationTimeInMilli: Long = newLocation.elapsedRealtimeNanos / 1000000
            // A fix stamped 6,000 ms ago gives 6000, which the first check rejects as older than
            // 5,000 ms.
            return currentTimeInMilli - locationTimeInMilli
        }

        private fun filterAndAddLocation(location: Location): Boolean {
            val age = getLocationAge(location)

            // Checks run in order age, accuracy, Kalman deviation; each rejection files the fix in
            // its own list and returns false before the filter or speed is touched.
            if (age > 5000) { //more than 5 seconds
                Log.d("ROZEN", "GeoLocationService: Location is old")
                oldLocationList.add(location)
                return false
            }

            // Location reports 0 when it has no accuracy estimate.
            if (location.accuracy <= 0) {
                Log.d("ROZEN", "GeoLocationService: Latitude and longitude values are invalid.")
                noAccuracyLocationList.add(location)
                return false
            }

            val horizontalAccuracy: Float = location.accuracy
            // Accuracy is a radius in metres, so anything above 1,000 m is discarded.
            if (horizontalAccuracy > 1000) {
                Log.d("ROZEN", "GeoLocationService: Accuracy is too low.")
                inaccurateLocationList.add(location)
                return false
            }

            /* Kalman Filter */
            val originalLat = location.latitude
            val originalLon = location.longitude
            val Qvalue: Float

            val locationTimeInMilli: Long = location.elapsedRealtimeNanos / 1000000
            // The filter receives time relative to the run start, which clear resets together with
            // the filter.
            val elapsedTimeInMilli = locationTimeInMilli - runStartTimeInMillis
            // The first fix after clear, or one following a fix with zero speed, uses 3.
            Qvalue = if (currentSpeed == 0.0f) {
                3.0f //3 meters per second
            } else {
                currentSpeed
            }
            kalmanFilter.process(originalLat, originalLon, location.accuracy, elapsedTimeInMilli, Qvalue)
            val predictedLat: Double = kalmanFilter.getLat()
            val predictedLng: Double = kalmanFilter.getLng()
            val predictedLocation = Location("")
            predictedLocation.latitude = predictedLat
            predictedLocation.longitude = predictedLng
            // Distance from the filtered position to the raw fix; beyond 60 m the fix is treated
            // as a GPS outlier.
            val predictedDeltaInMeters: Float = predictedLocation.distanceTo(location)
            if (predictedDeltaInMeters > 60) {
                Log.d("ROZEN", "GeoLocationService: Kalman Filter detects mal GPS, we should probably remove this from track")
                // The count lives in the filter; on the fourth rejection in a row it exceeds 3 and
                // a fresh filter with a zero count replaces it.
                kalmanFilter.setConsecutiveRejectCount(kalmanFilter.getConsecutiveRejectCount() + 1)
                if (kalmanFilter.getConsecutiveRejectCount() > 3) {
                    kalmanFilter = KalmanLatLong(3f) //reset Kalman Filter if it rejects more than 3 times in a row.
                }
                kalmanNGLocationList.add(location)
                return false
            }
            else
            {
                // Any accepted fix ends a run of rejections.
                kalmanFilter.setConsecutiveRejectCount(0)
            }

            Log.d("ROZEN", "GeoLocationService: Location quality is good enough.")
            // Location.getSpeed returns 0 when the fix has no speed, which makes the next Q fall
            // back to 3.
            currentSpeed = location.speed
            locationList.add(location)

            val calendar = Calendar.getInstance()
            // Uses wall-clock time at processing, not the fix time, and the embedded newline means
            // each fix writes two lines: HH_MM_SS, then latitude and longitude separated by a
            // space.
            val currentTime: String = String.format("%02d_%02d_%02d\n", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(
                Calendar.SECOND))
            // appendText opens, writes and closes the file for each fix, creating it when missing.
            File(dataFileName).appendText(currentTime + "${location.latitude} ${location.longitude}\n")
            return true
        }
    }
    }

    /**
     * Probes location_<date>-1.txt, -2 and so on, taking the first name that does not exist; if -1
     * and -2 exist, -3 is chosen.
     */
    private fun findAndSetCurrentDataFileName()
    {
        val currentDate: String = currentDate()
        var fileName: String
        val documentsDirectory: File = AppSingleton.getContext().getExternalFilesDir(
            Environment.DIRECTORY_DOCUMENTS)!!
        var index: Int = 1
        do {
            fileName = documentsDirectory.path + "/location_" + currentDate + "-" + index + ".txt"
            index++
        } while (File(fileName).exists())
        locationListener.setDataFileName(fileName)
    }

    @SuppressLint("MissingPermission")
    private fun startService() {
        // A START while already running is ignored, so the file and the run state are kept.
        if (isServiceStarted) return

        // The file name and reset come before registration, so the first delivered fix already has
        // a target file and a fresh run clock.
        findAndSetCurrentDataFileName();
        // A new track: its time and counts start now, not at the previous track's stop.
        locationListener.clear()
        startForeground(1, createNotification())

        Log.d("ROZEN", "GeoLocationService: starting the foreground service task");
        var prefs = getSharedPreferences(MainActivity.APP_DATA_NAME, MODE_PRIVATE)

        try
        {
            val criteria = Criteria()
            criteria.accuracy = Criteria.ACCURACY_FINE
            criteria.powerRequirement = Criteria.POWER_HIGH
            criteria.isAltitudeRequired = false
            criteria.isSpeedRequired = true
            criteria.isCostAllowed = true
            criteria.isBearingRequired = false

            criteria.horizontalAccuracy = Criteria.ACCURACY_HIGH
            criteria.verticalAccuracy = Criteria.ACCURACY_HIGH

            // Register the listener with the Location Manager to receive location updates
            if(locationManager != null) {

                // The preference is in seconds and is converted to milliseconds, so 5 becomes
                // 5,000; the default is parsed from a string resource.
                var minTime : Long = prefs.getLong(SettingsActivity.LOCATION_TIME_INTERVAL, resources.getString(R.string.location_time_default).toLong() )
                minTime *= 1000

                var minDistance : Float = prefs.getFloat(SettingsActivity.LOCATION_DISTANCE_INTERVAL, resources.getString(R.string.location_distance_default).toFloat() )

                // A null looper delivers callbacks on the calling thread's looper.
                locationManager!!.requestLocationUpdates(
                    minTime, minDistance, criteria,
                    locationListener, null
                )
            }
        }
        catch (e: SecurityException) {
            Log.e("ROZEN", "GeoLocationService: Fail to request location update", e)
        } catch (e: IllegalArgumentException) {
            Log.e("ROZEN", "GeoLocationService: Network provider does not exist", e)
        }
        catch (e: RuntimeException) {
            Log.e("ROZEN", "GeoLocationService: runtime exception", e)
        }

        // Set even when registration failed above, so a later START is still ignored until STOP
        // runs.
        isServiceStarted = true

        // keep the CPU running for up to ten minutes
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
            // Partial lock keeps only the CPU awake; with the timeout the system releases it after
            // ten minutes.
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock").apply {
                acquire(TEN_MINUTES)
            }
        }
    }

    private fun stopService() {
        Log.d("ROZEN", "GeoLocationService: stopping the foreground service")

        isStopped = true

        if (locationManager != null) {
            try {
                // The summary must be written before clear, which wipes the list and the run clock
                // it reads.
                locationListener.saveLog()
                locationListener.clear()
                locationManager?.removeUpdates(locationListener)
            } catch (ex: Exception) {
                Log.e("ROZEN", "GeoLocationService: Failed to remove location listeners: $ex")
            }
        }

        try {
            wakeLock?.let {
                // The timed lock may already have expired, and releasing a lock that is not held
                // throws.
                if (it.isHeld) {
                    it.release()
                }
            }
            // true also removes the notification shown by startForeground.
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            Log.e("ROZEN", "GeoLocationService: service stopped without being started: ${e.message}")
        }
        isServiceStarted = false
    }

    private fun createNotification(): Notification {
        // The channel must be registered before the builder below refers to this id.
        val notificationChannelId = "GELOCATION WRITING SERVICE CHANNEL"

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            notificationChannelId,
            "MyPlaces Sending Service Notifications Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        ).let {
            it.description = "MyPlaces Service Channel"
            it.enableLights(true)
            it.setShowBadge(false)
            it.lightColor = Color.RED
            it.enableVibration(true)
            it.importance = NotificationManager.IMPORTANCE_DEFAULT
            it.vibrationPattern = longArrayOf(100, 200, 300, 200, 200, 500)

            it
        }
        notificationManager.createNotificationChannel(channel)

        // Tapping the notification opens BikingActivity; FLAG_IMMUTABLE stops other apps from
        // changing the wrapped intent.
        val pendingIntent: PendingIntent = Intent(this, BikingActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        }

        val builder: Notification.Builder = Notification.Builder(this, notificationChannelId)

        return builder
            .setContentTitle("MyPlaces Service")
            .setContentText(resources.getString(R.string.service_desc))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setNumber(0)
            .setTicker("MyPlaces")
            .build()
    }
}
