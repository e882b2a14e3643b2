/*
 * Lists places ordered by the choice in the spinner, reading them page by page from PlaceManager
 * around the device's location. Nothing is read until the first location fix arrives. After that,
 * the first page replaces the list, and each time the list reaches its bottom a further page is
 * appended. The readingNext flag keeps next-page reads from overlapping. A page that adds no rows
 * starts the next read at once. A change of order starts again from the first page.
 */
package com.elrenix.myplaces

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.elrenix.myplaces.adapters.PlaceAdapter
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.managers.PlaceOrderBy
import com.elrenix.myplaces.map.MyPlacesMap
import com.elrenix.myplaces.models.Place
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class OtherPlacesActivity : AppCompatActivity() {

    /**
     * The same list object is handed to PlaceAdapter, so every change to it must be followed by a
     * notify call.
     */
    private val itemsList = ArrayList<Place>()
    // Keeps the paging cursor between the first page and the next ones.
    private val placeManager = PlaceManager()
    private lateinit var placeAdapter: PlaceAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var orderSpinner: Spinner
    private lateinit var myPlacesMap: MyPlacesMap
    /**
     * Null until the first location callback; both read methods return early before then.
     */
    private var location: LatLng? = null
    private var orderBy = PlaceOrderBy.DATE
    private var readingNext = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_places)
        setView()
        addHandlers()
    }

    private fun setView() {
        recyclerView = findViewById(R.id.otherPlacesRecyclerView)
        orderSpinner = findViewById(R.id.orderSpinner)

        ArrayAdapter.createFromResource(this, R.array.order_by, android.R.layout.simple_spinner_item).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            orderSpinner.adapter = it
        }

        placeAdapter = PlaceAdapter(this, itemsList)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.adapter = placeAdapter
    }

    private fun addHandlers() {
        myPlacesMap = MyPlacesMap(this)
        myPlacesMap.getLocation {
            // readLocation is read inside the callback, so it holds the new fix.
            location = LatLng(myPlacesMap.readLocation.latitude, myPlacesMap.readLocation.longitude)
            readFirstPlaces()
        }

        orderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // first throws if no PlaceOrderBy has an id equal to the position, so the order_by
                // entries must line up with those ids. Picking the order already in use reads
                // nothing, including on the spinner's initial callback.
                val newOrder = PlaceOrderBy.values().first { it.id == position }
                if (newOrder != orderBy) {
                    orderBy = newOrder
                    readFirstPlaces()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Also called after a layout that changed the rows shown, so a list too short to scroll reads on.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false both at the bottom and when the rows do not fill
                // the view.
                if (!recyclerView.canScrollVertically(1)) {
                    readNextPlaces()
                }
            }
        })
    }

    private fun readFirstPlaces() {
        val loc = location ?: return
        // Clears the guard so that next-page reads can start again under the new order, even if
        // one was pending.
        readingNext = false
        placeManager.getFirstPlacesFromDb(orderBy, loc) { places ->
            itemsList.clear()
            itemsList.addAll(places)
            // The whole list was replaced, so a full refresh is needed rather than a range insert.
            placeAdapter.notifyDataSetChanged()
            readNextIfNoneShown(places)
        }
    }

    private fun readNextPlaces() {
        val loc = location ?: return
        // One page at a time: the cursor moves only when a page has been read.
        if (readingNext) return
        readingNext = true
        placeManager.getNextPlacesFromDb(orderBy, loc) { places ->
            readingNext = false
            // The start is taken before adding, so the range begins at the old end. Example: 10
            // rows plus a page of 5 gives notifyItemRangeInserted(10, 5).
            val start = itemsList.size
            itemsList.addAll(places)
            placeAdapter.notifyItemRangeInserted(start, places.size)
            readNextIfNoneShown(places)
        }
    }

    // A page whose places were all filtered out changes no row; the read goes on until a page
    // adds rows or PlaceManager has no cursor left and no longer calls back.
    private fun readNextIfNoneShown(places: List<Place>) {
        if (places.isEmpty()) readNextPlaces()
    }
}
