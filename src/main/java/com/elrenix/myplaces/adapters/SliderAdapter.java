/*
 * Shows a list of SliderItem images as pages of a RecyclerView, each in a rounded image view
 * inflated from slide_item_container. Binding picks each item's image source: a Firebase
 * StorageReference when one is set, otherwise the local file at the item's path, both loaded with
 * Glide. Tapping any page asks the ActivityExtra to show the image. The list is kept by reference
 * and handed back by getSliderItems, so callers share one list with the adapter.
 */
package com.elrenix.myplaces.adapters;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.StorageReference;
import com.makeramen.roundedimageview.RoundedImageView;
import com.elrenix.myplaces.ActivityExtra;
import com.elrenix.myplaces.R;
import com.elrenix.myplaces.models.SliderItem;

import java.io.File;
import java.util.List;

//slider adapter
public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {

    //slider items - images
    private final List<SliderItem> sliderItems;
    //used to show the clicked image
    private final ActivityExtra mainActivity;

    //ctor
    public SliderAdapter(List<SliderItem> sliderItems, ActivityExtra mainActivity) {
        this.sliderItems = sliderItems;
        this.mainActivity = mainActivity;
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //view holder for our slider
        SliderViewHolder holder =  new SliderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_item_container, parent, false));
        //click listener - view image
        holder.itemView.setOnClickListener(v -> {
            // The listener is attached once per holder in onCreateViewHolder rather than on each
            // bind, and it passes no position or item to showImage.
            mainActivity.showImage();
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SliderViewHolder holder, int position) {
        holder.setImage(sliderItems.get(position));
    }

    @Override
    public int getItemCount() {
        //get number of slider image
        return sliderItems.size();
    }

    //slider images
    class SliderViewHolder extends RecyclerView.ViewHolder {
        //will hold image
        private final RoundedImageView imageView;
        SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageSlide);
        }

        void setImage(SliderItem sliderItem) {
            try {
                // The Uri is built before the source check, even for remote items; a null path
                // makes new File throw, which the catch below only logs, leaving the view
                // unchanged.
                Uri imgUri = Uri.fromFile(new File(sliderItem.getImage()));
                StorageReference storageReference = sliderItem.getStorageReference();
                //is it in cloud storage?
                if (storageReference != null) {
                    // Only the remote load shows a placeholder while it downloads.
                    Glide.with(itemView).load(storageReference).placeholder(R.drawable.ic_placeholder).into(imageView);
                } else {
                    Glide
                            .with(itemView)
                            .load(imgUri)
                            .into(imageView);
                }
            } catch (Exception e) {
                Log.e("ROZEN", "SliderAdapter::setImage: " + e.getMessage());
            }
        }
    }

    public List<SliderItem> getSliderItems() {
        return sliderItems;
    }
}
