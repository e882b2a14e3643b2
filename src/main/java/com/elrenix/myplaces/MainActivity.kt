/*
 * Serves as the app's home screen. On creation it shows a connectivity toast, asks for camera,
 * storage and (on Android 10+) media-location permissions, then binds five buttons that each open
 * another screen. Each time it resumes, it sends the user to ConsentActivity until a consent value
 * other than "no" is stored; otherwise it logs in through AppSingleton's auth object if not
 * already logged in. When that login finishes, the onFinish callback makes sure a random user id
 * exists in shared preferences, creates a matching user record only the first time, and hands the
 * id to analytics. An active upload's reference is kept across recreation through the
 * saved-instance bundle, and each destroy logs out.
 */
package com.elrenix.myplaces

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.elrenix.myplaces.managers.PlaceUserManager
import com.elrenix.myplaces.utils.Helper
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var myPlacesButton: Button
    private lateinit var addPlaceButton: Button
    private lateinit var otherPlacesButton: Button
    private lateinit var settingsButton: Button
    private lateinit var bikingButton: Button

    /**
     * APP_DATA_NAME names the private preferences file that holds the USER_ID_NAME and CONSENT
     * entries, while STORAGE_UPLOAD_REF keys the saved-instance bundle.
     */
    companion object {
        const val APP_DATA_NAME = "MyPlacesData"
        const val USER_ID_NAME = "userId"
        const val CONSENT = "consent"
        const val STORAGE_UPLOAD_REF = "storagereference"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val helper = Helper()
        if (helper.isNetworkAvailable(applicationContext)) {
            Toast.makeText(
                applicationContext,
                resources.getString(R.string.connected_info),
                Toast.LENGTH_LONG
            )
                .show()
        }

        // Checking for permissions
        var noPermissions =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        // Each check is OR-ed in, so a single missing permission is enough to trigger the request
        // below.
        noPermissions = noPermissions ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        // ACCESS_MEDIA_LOCATION exists only from Android 10 (Q); below that the else branch just
        // yields the current value, leaving the result unchanged.
        noPermissions = noPermissions ||
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                else
                    noPermissions
        if (noPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Request code 1 must match the check in onRequestPermissionsResult, and every
                // permission in the list is asked for again even if only one is missing.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                    ),
                    1
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    1
                )
            }
        }

        // Views must be bound before addHandlers, which dereferences the lateinit button fields.
        setView()
        addHandlers()
    }

    override fun onResume() {
        super.onResume()

        val sharedPrefs = getSharedPreferences(APP_DATA_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to "no", so on first launch the consent screen opens; when it
        // closes, onResume runs again and takes the login branch once consent is stored as
        // anything else.
        val consent = sharedPrefs.getString(CONSENT, "no")
        if (consent == "no") {
            val consentIntent = Intent(this, ConsentActivity::class.java)
            startActivity(consentIntent)
        }
        else {
            if (!AppSingleton.getMyPlacesAuth().isLogged()) {
                // onFinish() is called here only to build the callback lambda; its body runs
                // later, when login reports completion.
                AppSingleton.getMyPlacesAuth().login(
                    "demo.user@mail.example",
                    "PASSWORD_PLACEHOLDER",
                    this,
                    onFinish()
                )
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Handling the result of the permission request
        if (requestCode == 1) {
            if (grantResults.isNotEmpty()) {
                // A single denied entry is enough to close the activity, e.g. CAMERA granted but
                // READ_EXTERNAL_STORAGE denied still finishes.
                for (result in grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        Log.v("ROZEN", "Some or all permissions not granted.")
                        // Permission missing, cannot go further ==> exiting from application
                        finish()
                        return
                    }
                }

                Log.d("ROZEN", "All permissions granted.")
            }
            else {
                // Missing permissions, exiting from application
                Log.d("ROZEN", "Permissions not granted.")
                // An empty result array occurs when the request is interrupted, and it is treated
                // like a refusal.
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If there's an upload in progress, save the recent storage reference
        val storageRef = AppSingleton.getMyPlacesStorage().getStorageRef()
        if (storageRef.activeUploadTasks.isNotEmpty()) {
            Log.d("ROZEN", "Saved upload tasks")
            outState.putString(STORAGE_UPLOAD_REF, storageRef.toString())
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // If there was an upload in progress, get its reference and create a new StorageReference
        val stringRef = savedInstanceState.getString(STORAGE_UPLOAD_REF) ?: return
        // Listeners are attached only to tasks the SDK still tracks; if none remain, the list is
        // empty and nothing happens.
        val storageRef = Firebase.storage.getReferenceFromUrl(stringRef)

        // Find all UploadTasks under this StorageReference
        storageRef.activeUploadTasks.forEach{ task ->
            task.addOnSuccessListener {
                Log.d("ROZEN", "Restarted upload task")
            }.addOnFailureListener {
                Log.e("ROZEN", "Restarted upload task failed: " + it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy, including configuration changes, so the next instance's
        // onResume finds the user logged out and logs in again.
        AppSingleton.getMyPlacesAuth().logout()
    }

    // Setting views
    private fun setView() {
        myPlacesButton = findViewById(R.id.myPlacesButton)
        addPlaceButton = findViewById(R.id.addPlaceButton)
        otherPlacesButton = findViewById(R.id.otherPlacesButton)
        settingsButton = findViewById(R.id.settingsButton)
        bikingButton = findViewById(R.id.bikingButton)
    }

    // Adding handlers
    private fun addHandlers() {
        // my places button handler
        myPlacesButton.setOnClickListener {
            val myPlacesIntent = Intent(this, MyPlacesActivity::class.java)
            startActivity(myPlacesIntent)
        }

        // add place button handler
        addPlaceButton.setOnClickListener {
            val addPlaceIntent = Intent(this, AddPlaceActivity::class.java)
            startActivity(addPlaceIntent)
        }

        // other places button handler
        otherPlacesButton.setOnClickListener {
            // Connectivity is checked on each click, so the other-places screen opens only when a
            // network is available at that moment; otherwise a toast explains why nothing opened.
            val helper = Helper()
            if (helper.isNetworkAvailable(applicationContext)) {
                val otherPlacesIntent = Intent(this, OtherPlacesActivity::class.java)
                startActivity(otherPlacesIntent)
            }
            else {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.not_connected_info),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

        // settings button handler
        settingsButton.setOnClickListener {
            val settingsIntent = Intent(this, SettingsActivity::class.java)
            startActivity(settingsIntent)
        }

        // biking button handler
        bikingButton.setOnClickListener {
            val bikingIntent = Intent(this, BikingActivity::class.java)
            startActivity(bikingIntent)
        }
    }

    // Callback run when the login has finished
    private fun onFinish(): () -> Unit = {
        val sharedPrefs = getSharedPreferences(
            APP_DATA_NAME,
            Context.MODE_PRIVATE
        )
        // User identification with random identifier
        var userId = sharedPrefs.getString(USER_ID_NAME, "-1")
        if (userId == "-1") {
            // No user id in use, need to create it first
            userId = UUID.randomUUID().toString()
            // The sentinel "-1" means no id has been stored yet. apply writes to disk
            // asynchronously but updates the in-memory preferences at once, so later reads in this
            // process see the new id immediately.
            val editor = sharedPrefs.edit()
            editor.putString(USER_ID_NAME, userId)
            editor.apply()

            // === Creating user to the firebase ===
            // Get reference to user manager
            val userManager = PlaceUserManager()
            // The user record is created only together with a new id, so the display name comes
            // from the globetrotter_txt string in the locale active at first login.
            val userName = resources.getString(R.string.globetrotter_txt)
            // Adding user to firestore
            userManager.createUser(userId, userName)
        }
        val analytics = AppSingleton.getMyPlacesAnalytics()
        analytics.setUser(userId!!)
    }
}
