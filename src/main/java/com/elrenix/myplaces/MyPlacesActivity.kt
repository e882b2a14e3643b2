/*
 * Lists the user's places. Each time the screen resumes, it reads the places again through
 * PlaceManager and shows them in a vertical RecyclerView via a fresh PlaceAdapter, so changes made
 * on other screens appear on return.
 */
package com.elrenix.myplaces

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrenix.myplaces.adapters.PlaceAdapter
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import java.util.ArrayList

class MyPlacesActivity : AppCompatActivity() {

    private lateinit var itemsList: ArrayList<Place>
    private lateinit var placeAdapter: PlaceAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_places)

        setView()
    }

    override fun onResume() {
        super.onResume()

        // Loading items for listview
        itemsList = PlaceManager().readPlaces()
        placeAdapter = PlaceAdapter(ctx = this, itemsList = itemsList)
        val layoutManager = LinearLayoutManager(applicationContext)

        // Recycle view usage
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = placeAdapter
        placeAdapter.notifyDataSetChanged()
    }

    // Setting views
    private fun setView() {
        recyclerView = findViewById(R.id.listRecyclerView)
    }
}
