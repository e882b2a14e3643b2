/*
 * Lets the user change the description of one Place, received as a serialized string, and returns
 * the new text to the caller. onCreate decodes the place first, then binds the views, then fills
 * the field and wires the save button, so place and the view fields are set before the handlers
 * use them. Saving goes through PlaceManager.update, and the result string its callback receives
 * decides between returning RESULT_OK and showing a dialog.
 */
package com.elrenix.myplaces

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.elrenix.myplaces.fragments.InfoDialogFragment
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class EditDescActivity : AppCompatActivity() {

    private lateinit var place: Place
    private lateinit var description: EditText
    private lateinit var saveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_desc)
        getPlaceFromParam()
        setView()
        addHandlers()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        setResult(RESULT_CANCELED)
    }

    private fun setView() {
        description = findViewById(R.id.descEditText)
        saveButton = findViewById(R.id.saveDescButton)
    }

    private fun addHandlers() {
        description.setText(place.description)

        saveButton.setOnClickListener {
            if (description.text.isNotEmpty()) {

                // Copies every field of the loaded place and replaces only the description.
                val newPlace = Place(
                    place.id,
                    place.userId,
                    place.pictureDate,
                    place.longitude,
                    place.latitude,
                    description.text.toString(),
                    place.stars,
                    place.imageUri,
                    place.imagesName
                )

                PlaceManager().update(newPlace) { result ->
                    if(result == "ok") {
                        val resultIntent = Intent()
                        // The caller reads the new text from the "desc" extra.
                        resultIntent.putExtra("desc", newPlace.description)
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    } else
                        InfoDialogFragment(result).show(supportFragmentManager, "MyDialogFragmentTag")
                }
            }
            else InfoDialogFragment(resources.getString(R.string.no_desc)).show(supportFragmentManager, "MyDialogFragmentTag")
        }
    }

    private fun getPlaceFromParam() {
        // A missing extra becomes the text "null" through toString before it is decoded.
        place = PlaceManager.decodePlaceFromString(intent.getStringExtra("place").toString())
    }
}
