package com.elrenix.myplaces;

/**
 * Communicate with ViewPager2's Adapter sliderAdapter.
 */
public interface ActivityExtra {

    /**
     * Implemented by AddPlaceActivity to open the slider's current image full screen.
     */
    void showImage();
}
