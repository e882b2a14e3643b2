/*
 * Binds a list of Place items to RecyclerView rows inflated from place_item, showing a shortened
 * description, the first image and a star rating for each. The first image comes from a local file
 * when that path exists; otherwise it comes from a storage reference built from the first image
 * name. Both sources load through Glide with the same placeholder. Tapping the image encodes the
 * place with PlaceManager and opens PlaceViewActivity with that string under the "place" extra.
 */
package com.elrenix.myplaces.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elrenix.myplaces.PlaceViewActivity
import com.elrenix.myplaces.R
import com.elrenix.myplaces.managers.PlaceManager
import com.elrenix.myplaces.models.Place
import com.elrenix.myplaces.storage.MyPlacesStorage
import java.io.File

class PlaceAdapter(private val ctx: Context, private var itemsList : List<Place>) : RecyclerView.Adapter<PlaceAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.place_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currentItem = itemsList[position]
        // Descriptions over 128 characters are cut to the first 125 plus two dots, so a
        // 200-character text shows as 127 characters, while one of 128 or fewer shows in full.
        if(currentItem.description.length>128){
            val sub = currentItem.description.substring(0,125)+".."
            holder.itemTextView.text = sub
        }else{
            holder.itemTextView.text = currentItem.description
        }
        // Use the local copy of the image when present, otherwise load it from storage
        val file = File(currentItem.imageUri[0])
        if(!file.exists()){
            val storage = MyPlacesStorage()
            val storageReference = storage.getStorageRef(currentItem.imagesName[0])
            Glide.with(ctx)
                .load(storageReference)
                .placeholder(R.drawable.ic_placeholder)
                .into(holder.image)
        }else{
            Glide.with(ctx)
                .load(file)
                .placeholder(R.drawable.ic_placeholder)
                .into(holder.image)
        }
        holder.rating.rating = currentItem.stars.toFloat()
        // The listener captures this row's currentItem, so each bind of a recycled holder replaces
        // it with one for the new place.
        holder.image.setOnClickListener {
            val intent = Intent(ctx, PlaceViewActivity::class.java).apply {
                putExtra("place", PlaceManager.encodeToString(currentItem))
            }
            ctx.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemTextView: TextView = view.findViewById(R.id.itemTextView)
        var image: ImageView = view.findViewById(R.id.iconImage)
        var rating: RatingBar = view.findViewById(R.id.ratingBar)
    }
}
