/*
 * Edits the tracking intervals and the user's name. The fields are filled from shared preferences,
 * or from the string-resource defaults, while the name arrives later from PlaceUserManager. Save
 * checks all three fields and shows an info dialog if any is invalid. Otherwise it stores the
 * intervals, renames the user only if the name changed, and closes the screen. The log button
 * opens LogActivity.
 */
package com.elrenix.myplaces

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.elrenix.myplaces.fragments.InfoDialogFragment
import com.elrenix.myplaces.managers.PlaceUserManager

class SettingsActivity : AppCompatActivity() {

    private lateinit var timeIntervalEditText: EditText
    private lateinit var distanceIntervalEditText: EditText
    private lateinit var userNameEditText: EditText
    private lateinit var saveButton: Button
    private lateinit var logButton: Button
    /**
     * Becomes "-1" when no id is stored.
     */
    private var userId = ""
    /**
     * The last name known from the server, compared on save; it is empty until the user callback
     * arrives, so a save before then counts any name as changed.
     */
    private var userName = ""

    companion object {
        // GeoLocationService reads both under these names: seconds with getLong, metres with getFloat.
        const val LOCATION_TIME_INTERVAL = "location_time_interval"
        const val LOCATION_DISTANCE_INTERVAL = "location_distance_interval"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setView()
        addHandlers()
    }

    private fun setView() {
        timeIntervalEditText = findViewById(R.id.timeIntervalEditText)
        distanceIntervalEditText = findViewById(R.id.distanceIntervalEditText)
        userNameEditText = findViewById(R.id.userNameEditText)
        saveButton = findViewById(R.id.saveSettingsButton)
        logButton = findViewById(R.id.logButton)

        val prefs = getSharedPreferences(MainActivity.APP_DATA_NAME, Context.MODE_PRIVATE)
        timeIntervalEditText.setText(
            prefs.getLong(LOCATION_TIME_INTERVAL, resources.getString(R.string.location_time_default).toLong()).toString()
        )
        distanceIntervalEditText.setText(
            prefs.getFloat(LOCATION_DISTANCE_INTERVAL, resources.getString(R.string.location_distance_default).toFloat()).toString()
        )
        // getString returns the non-null default when the key is missing, so the !! holds.
        userId = prefs.getString(MainActivity.USER_ID_NAME, "-1")!!
        PlaceUserManager().getUser(userId) { user ->
            if (user != null) {
                userName = user.userName
                // The callback arrives later and overwrites whatever was typed into the field in
                // the meantime.
                userNameEditText.setText(user.userName)
            }
        }
    }

    private fun addHandlers() {
        saveButton.setOnClickListener {
            val time = timeIntervalEditText.text.toString().toLongOrNull()
            val distance = distanceIntervalEditText.text.toString().toFloatOrNull()
            val name = userNameEditText.text.toString().trim()
            // Text that does not parse, such as "abc", gives null. A blank name after trimming is
            // also rejected, and nothing is saved in either case. Zero and negative numbers pass.
            if (time == null || distance == null || name.isEmpty()) {
                InfoDialogFragment(resources.getString(R.string.empty_field)).show(supportFragmentManager, "MyDialogFragmentTag")
                return@setOnClickListener
            }

            getSharedPreferences(MainActivity.APP_DATA_NAME, Context.MODE_PRIVATE).edit()
                .putLong(LOCATION_TIME_INTERVAL, time)
                .putFloat(LOCATION_DISTANCE_INTERVAL, distance)
                .apply()
            if (name != userName) {
                PlaceUserManager().changeUserName(userId, name)
                userName = name
            }
            finish()
        }

        logButton.setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
    }
}
