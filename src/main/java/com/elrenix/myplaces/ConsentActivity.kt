/*
 * Shows a scrollable consent text with two buttons: declining sends the task to the background and
 * closes the screen, while accepting stores "yes" under MainActivity.CONSENT in the private
 * preferences file MainActivity.APP_DATA_NAME and then closes it. setView must run before
 * addHandlers, because the listeners are attached to the lateinit button fields that setView
 * fills.
 */
package com.elrenix.myplaces

import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ConsentActivity : AppCompatActivity() {

    private lateinit var yesButton: Button
    private lateinit var noButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)

        setView()
        addHandlers()
    }

    private fun setView() {
        yesButton = findViewById(R.id.yesConsentButton)
        noButton = findViewById(R.id.noConsentButton)
        val consentTextView = findViewById<TextView>(R.id.consentTextView)
        consentTextView.movementMethod = ScrollingMovementMethod()
    }

    private fun addHandlers() {

        noButton.setOnClickListener {
            // Declining stores nothing, so no consent value is written in this case.
            this.moveTaskToBack(true)
            finish()
        }

        yesButton.setOnClickListener {
            val sharedPreferences = getSharedPreferences(MainActivity.APP_DATA_NAME, Context.MODE_PRIVATE)
            val sharedPreferencesEditor = sharedPreferences.edit()
            sharedPreferencesEditor.putString(MainActivity.CONSENT, "yes")
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finish does not wait for the write.
            sharedPreferencesEditor.apply()
            finish()
        }
    }
}
