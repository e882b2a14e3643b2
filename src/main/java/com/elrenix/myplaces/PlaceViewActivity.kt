/*
 * Shows one place, decoded from the "place" extra, as a slider of its photos with its description
 * and stars. Only for the user who saved it are editing and deleting offered. Edit sends the
 * encoded place to the description editor, and the returned text replaces the description in the
 * local copy and on screen. Delete asks for confirmation, then deletes through PlaceManager and
 * closes the screen. showImage, from ActivityExtra, opens the slide being shown in full screen.
 */
package com.elrenix.myplaces

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.elrenix.myplaces.adapters.SliderAdapter
import com.elrenix.myplaces.contracts.DescriptionEditActivityContract
import com.elrenix.myplaces.fragments.YesNoDialogFragment
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import com.elrenix.myplaces.models.SliderItem
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class PlaceViewActivity : AppCompatActivity(), ActivityExtra {

    /**
     * Replaced by a copy when the description changes, so a later edit or delete uses the new
     * text.
     */
    private lateinit var place: Place
    private lateinit var viewPager2: ViewPager2
    private lateinit var sliderAdapter: SliderAdapter
    private lateinit var descTextView: TextView
    private lateinit var ratingBar: RatingBar
    private lateinit var editButton: Button
    private lateinit var deleteButton: Button

    // EditDescActivity has already saved the new text; it is only shown here.
    private val editDescription = registerForActivityResult(DescriptionEditActivityContract()) { desc ->
        if (desc != null) {
            place = place.copy(description = desc)
            descTextView.text = desc
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_view)
        // A missing extra becomes the text "null" through toString before it is decoded.
        place = PlaceManager.decodePlaceFromString(intent.getStringExtra("place").toString())
        setView()
        addHandlers()
    }

    private fun setView() {
        viewPager2 = findViewById(R.id.placeViewPager)
        descTextView = findViewById(R.id.placeDescTextView)
        ratingBar = findViewById(R.id.placeRatingBar)
        editButton = findViewById(R.id.editDescButton)
        deleteButton = findViewById(R.id.deletePlaceButton)

        // A place's photos are not removed here; one without a local file is loaded from storage.
        val sliderItems = place.imageUri.mapIndexed { i, image ->
            SliderItem(image).apply {
                setToDelete(false)
                if (!File(image).exists()) {
                    // imagesName is read with imageUri's index, so both lists must be in the same
                    // order, and imagesName must be at least as long, or this throws.
                    setStorageReference(AppSingleton.getMyPlacesStorage().getStorageRef(place.imagesName[i]))
                }
            }
        }
        sliderAdapter = SliderAdapter(sliderItems.toMutableList(), this)
        viewPager2.adapter = sliderAdapter

        descTextView.text = place.description
        ratingBar.rating = place.stars.toFloat()

        // Only the user who saved the place may edit or delete it.
        val userId = getSharedPreferences(MainActivity.APP_DATA_NAME, Context.MODE_PRIVATE)
            .getString(MainActivity.USER_ID_NAME, null)
        // If no id is stored, userId is null and matches no non-null owner, so the buttons are
        // hidden.
        if (place.userId != userId) {
            editButton.visibility = View.GONE
            deleteButton.visibility = View.GONE
        }
    }

    private fun addHandlers() {
        editButton.setOnClickListener {
            // The whole place is passed encoded; the contract's result is only the new
            // description.
            editDescription.launch(PlaceManager.encodeToString(place))
        }

        deleteButton.setOnClickListener {
            YesNoDialogFragment({
                // The delete is started and the screen closes straight away, without waiting for
                // the delete to finish.
                PlaceManager().delete(place)
                finish()
            }, resources.getString(R.string.msg_remove_place)).show(supportFragmentManager, "MyDialogFragmentTag")
        }
    }

    override fun showImage() {
        val fullScreenIntent = Intent(this, ImageFullScreenActivity::class.java)
        // The image passed on is the one currently shown in the slider.
        fullScreenIntent.putExtra("image", sliderAdapter.sliderItems[viewPager2.currentItem].image)
        startActivity(fullScreenIntent)
    }
}
