package com.elrenix.myplaces

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class SavePlaceSuccessActivity : AppCompatActivity() {

    private lateinit var okButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_place_success)
        setView()
        addHandlers()
    }

    private fun setView() {
        okButton = findViewById(R.id.okButton)
    }

    private fun addHandlers() {
        // AddPlaceActivity has finished already, so closing this screen returns to the main one.
        okButton.setOnClickListener { finish() }
    }
}
