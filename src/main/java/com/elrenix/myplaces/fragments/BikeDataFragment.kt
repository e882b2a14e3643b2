/*
 * Shows bike-track statistics in two text fields from the bike_data layout; onViewCreated binds
 * both TextViews, and callers then push preformatted strings through the two setters, which throw
 * if used before the view exists because the fields are lateinit.
 */
package com.elrenix.myplaces.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.elrenix.myplaces.R

/**
 * Fragment shows current statistics of bike track
 */
class BikeDataFragment: Fragment() {
    private lateinit var avgVelText: TextView
    private lateinit var distanceText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.bike_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        avgVelText = view.findViewById(R.id.velocityTextView)
        distanceText = view.findViewById(R.id.distanceTextView)
    }

    fun setAverageVelocity(vel: String){
        avgVelText.text = vel
    }

    fun setDistance(d: String){
        distanceText.text = d
    }
}
