/*
 * Collects a new place from the user: camera photos shown in a swipeable slider, a description, a
 * star rating, an optional publish flag, and the device location shown on an embedded map.
 * onCreate asks for location permission and registers the take-picture launcher. It then builds
 * the views in setView, restores earlier photos after a re-creation, and wires the listeners in
 * addHandlers, which needs the views and the adapter that setView creates. Each photo goes to a
 * file created before the camera starts, and photoPath holds that path until the result callback
 * adds it to the slider. Saving hands the image paths, text, rating, user id and location to
 * PlaceManager, optionally publishes after a confirmation dialog, then opens the success screen.
 */
package com.elrenix.myplaces;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.elrenix.myplaces.adapters.SliderAdapter;
import com.elrenix.myplaces.analytics.AnalyticsEvents;
import com.elrenix.myplaces.fragments.InfoDialogFragment;
import com.elrenix.myplaces.fragments.YesNoDialogFragment;
import com.elrenix.myplaces.managers.PlaceManager;
import com.elrenix.myplaces.map.MyPlacesMap;
import com.elrenix.myplaces.models.Place;
import com.elrenix.myplaces.models.SliderItem;
import com.elrenix.myplaces.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddPlaceActivity extends AppCompatActivity implements ActivityExtra {

    /**
     * Read from shared preferences in onCreate; it stays null if no id was stored and is passed
     * unchanged to savePlace.
     */
    private String userId;

    private ViewPager2 viewPager2;
    private Button takePictureButton;
    private Button deletePictureButton;
    private Button saveButton;
    private EditText descEditText;
    private RatingBar ratingBar;
    private MapView map;
    private CheckBox publishCheck;

    private SliderAdapter sliderAdapter;
    /**
     * Absolute path of the file handed to the camera; set just before launch, read in the result
     * callback and kept in the saved instance state.
     */
    private String photoPath;
    /**
     * Registered in onCreate because registerForActivityResult must be called before the activity
     * reaches the started state.
     */
    private ActivityResultLauncher<Uri> startActivityForResult;
    private PlaceManager placeManager;
    /**
     * Stays null until the map is ready, which is why the save handler checks it.
     */
    private MyPlacesMap myPlacesMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_place);

        // If either location permission is missing, both are requested together; request code 1 is
        // matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            String[] LOCATION_PERMS =  {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            ActivityCompat.requestPermissions(this, LOCATION_PERMS, 1);
        }

        SharedPreferences sharedPreferences = getSharedPreferences(MainActivity.APP_DATA_NAME, Context.MODE_PRIVATE);
        userId = sharedPreferences.getString(MainActivity.USER_ID_NAME, null);
        // On success the new photo is appended at the end and shown: with two items, getItemCount
        // returns 3 after the add, so position 2 is inserted and selected. On failure the file at
        // photoPath is not added to the slider.
        startActivityForResult = registerForActivityResult(new ActivityResultContracts.TakePicture(), isSuccess -> {
            if (isSuccess) {
                SliderItem newSliderItem = new SliderItem(photoPath);
                sliderAdapter.getSliderItems().add(newSliderItem);
                int newImageIndex = sliderAdapter.getItemCount();
                sliderAdapter.notifyItemInserted(newImageIndex-1);
                viewPager2.setCurrentItem(newImageIndex-1);
                Log.d("ROZEN", "Added new photo:" + photoPath);
            }
            else {
                Log.e("ROZEN", "Photo did not take");
            }
        });
        // Must run before the restore step below, since sliderAdapter is created there.
        setView();
        // After a re-creation, e.g. while the camera app was open, the photos taken so far and
        // the file of the pending photo are restored.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
            savedInstanceState.getStringArrayList("images").forEach(image -> sliderAdapter.getSliderItems().add(new SliderItem(image)));
        }
        addHandlers();

        Toast.makeText(AppSingleton.getContext(), getResources().getString(R.string.warning),Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity is closed if any permission in the answer is denied, or if the result array
        // is empty, as happens when the request is cancelled.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        Log.v("ROZEN", "Device's location permission not granted.");
                        finish();
                        return;
                    }
                }
                Log.d("ROZEN", "Device's location permission granted.");
            } else {
                Log.v("ROZEN", "Device's location permission not granted.");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only image paths are stored; onCreate rebuilds the SliderItem objects from them.
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
        ArrayList<String> images = new ArrayList<>();
        sliderAdapter.getSliderItems().forEach(sliderItem -> images.add(sliderItem.getImage()));
        outState.putStringArrayList("images", images);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle events forwarded to it; the same applies to the
        // pause, destroy and low-memory calls below.
        map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        map.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    private void setView() {
        takePictureButton = findViewById(R.id.take_picture_button);
        deletePictureButton = findViewById(R.id.remove_picture_button);
        saveButton = findViewById(R.id.save_button);
        descEditText = findViewById(R.id.desc_editText);
        ratingBar = findViewById(R.id.ratingBar);
        map = findViewById(R.id.mapView);
        publishCheck = findViewById(R.id.publish_checkBox);

        Helper helper = new Helper();
        //disable publish option in case there is no connection to the server
        if (!helper.isNetworkAvailable(getApplicationContext())) {
            publishCheck.setEnabled(false);
        }

        viewPager2 = findViewById(R.id.viewPagerImageSlider);
        // The adapter starts with an empty list; the camera callback and the restore step in
        // onCreate append to that same list through getSliderItems.
        sliderAdapter = new SliderAdapter(new ArrayList<>(), AddPlaceActivity.this);
        viewPager2.setAdapter(sliderAdapter);

        // Turning off clipping and keeping three pages alive lets neighbouring photos show at the
        // sides; getChildAt(0) is the pager's inner RecyclerView.
        viewPager2.setClipToPadding(false);
        viewPager2.setClipChildren(false);
        viewPager2.setOffscreenPageLimit(3);
        viewPager2.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(5));
        // Scales pages by distance from the centre: position 0 gives scaleY 1.0, position ±1 gives
        // 0.85, and position 0.5 gives 0.925.
        compositePageTransformer.addTransformer((page, position) -> {
            float r = 1 - Math.abs(position);
            page.setScaleY(0.85f + r * 0.15f);
        });
        viewPager2.setPageTransformer(compositePageTransformer);
    }

    private void addHandlers() {
        // Passing null means the map view is not restored from any saved state.
        map.onCreate(null);
        map.getMapAsync(googleMap -> {
            MapsInitializer.initialize(getApplicationContext());

            myPlacesMap = new MyPlacesMap(this);
            // The callback runs once a location has been read; the map is then centred on it.
            myPlacesMap.getLocation(() -> {
                Location location = myPlacesMap.getReadLocation();
                myPlacesMap.setMapLocation(googleMap, new LatLng(location.getLatitude(), location.getLongitude()));
            });
        });

        takePictureButton.setOnClickListener(v -> dispatchTakePictureIntent());

        // Checks run in order: at least one image, then a non-empty description; the first failure
        // shows a toast and stops the save.
        saveButton.setOnClickListener(v -> {
            //check if images has been added
            List<SliderItem> sliderItemList = sliderAdapter.getSliderItems();
            if (sliderItemList.isEmpty()) {
                AppSingleton.getMyPlacesAnalytics().log(AnalyticsEvents.ANALYTICS_ADD_MORE_PICTURES, "add_more_pictures", "images");
                Toast.makeText(AppSingleton.getContext(), getResources().getString(R.string.no_images), Toast.LENGTH_LONG).show();
                return;
            }

            String descText = descEditText.getText().toString();
            if (descText.isEmpty()) {
                Toast.makeText(AppSingleton.getContext(), getResources().getString(R.string.no_desc), Toast.LENGTH_LONG).show();
                return;
            }

            List<String> imagePaths = new ArrayList<>();
            sliderItemList.forEach(sliderItem -> imagePaths.add(sliderItem.getImage()));

            try {
                placeManager = new PlaceManager();
                // Before the map is ready no location has been read, so the place is saved
                // without one (0.0/0.0), as when the location is off.
                Location readLocation = myPlacesMap != null ? myPlacesMap.getReadLocation() : new Location("");
                LatLng location = new LatLng(readLocation.getLatitude(), readLocation.getLongitude());
                // The rating is cut to a whole number, so 3.5 stars is saved as 3; the place is
                // saved before any publish choice is made.
                Place place = placeManager.savePlace(imagePaths, descText, Float.valueOf(ratingBar.getRating()).intValue(), userId, location);

                if (publishCheck.isChecked()) {
                    // Publishing and the move to the success screen happen only when the dialog's
                    // confirm action runs, after this handler has returned.
                    new YesNoDialogFragment(() -> {
                        placeManager.publish(place);
                        goToSavePlaceSuccessActivity();
                    }, getResources().getString(R.string.publish_confirm)).show(getSupportFragmentManager(), "MyDialogFragmentTag");
                }
                else {
                    AppSingleton.getMyPlacesAnalytics().log(AnalyticsEvents.ANALYTICS_ADD_NEW_PLACE, "internal_place", "images");
                    goToSavePlaceSuccessActivity();
                }
            }
            catch (Exception e) {
                Toast.makeText(AppSingleton.getContext(), getResources().getString(R.string.save_error), Toast.LENGTH_LONG).show();
                Log.e("ROZEN", "New place wasn't save or published correctly:" + e.getMessage());
                finish();
            }
        });

        deletePictureButton.setOnClickListener(v -> {
            // Only items whose isToDelete is true may be removed; any other item gets the
            // cannot-delete message.
            int imageIndex = viewPager2.getCurrentItem();
            List<SliderItem> sliderItemList = sliderAdapter.getSliderItems();
            if (sliderItemList.isEmpty()) {
                return;
            }
            SliderItem sliderItem = sliderItemList.get(imageIndex);
            if (sliderItem.isToDelete()) {
                new YesNoDialogFragment(() -> {
                    if (!sliderItem.delete()) {
                        showMessage(getResources().getString(R.string.photo_delete_problem));
                        return;
                    }
                    // The index is read again when the dialog is confirmed rather than reusing
                    // imageIndex.
                    int index = viewPager2.getCurrentItem();
                    sliderAdapter.getSliderItems().remove(index);
                    sliderAdapter.notifyItemRemoved(index);
                    Log.d("ROZEN", "Photo deleted");
                }, getResources().getString(R.string.msg_remove_image)).show(getSupportFragmentManager(), "MyDialogFragmentTag");
            }
            else {
                showMessage(getResources().getString(R.string.cannot_delete));
            }
        });
    }

    private void goToSavePlaceSuccessActivity() {
        startActivity(new Intent(AddPlaceActivity.this, SavePlaceSuccessActivity.class));
        finish(); //remove AddActivity task from stack
    }

    /**
     * Start TakePicture activity writing the photo to a new image file.
    */
    private void dispatchTakePictureIntent() {
        // With four photos already in the slider, a fifth attempt shows a warning, and no file is
        // created.
        if (sliderAdapter.getItemCount() >= 4) {
            showMessage(getResources().getString(R.string.max_picture_warning));
            return;
        }

        File photoFile;
        try {
            Helper helper = new Helper();
            photoFile = helper.createImageFile(getApplicationContext());
        } catch (IOException ex) {
            Log.e("ROZEN", "Could not create an image file: " + ex.getMessage());
            return;
        }

        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri photoUri = FileProvider.getUriForFile(AddPlaceActivity.this, "com.elrenix.myplaces.fileprovider", photoFile);
        // Stored before launch so the result callback knows which file the camera wrote.
        photoPath = photoFile.getAbsolutePath();
        startActivityForResult.launch(photoUri);
    }

    public void showMessage(String message) {
        new InfoDialogFragment(message).show(getSupportFragmentManager(), "MyDialogFragmentTag");
    }

    @Override
    public void showImage() {
        Intent fullScreenIntent = new Intent(AddPlaceActivity.this, ImageFullScreenActivity.class);
        // The extra holds the file path of the photo on the current page.
        int imageIndex = viewPager2.getCurrentItem();
        fullScreenIntent.putExtra("image", sliderAdapter.getSliderItems().get(imageIndex).getImage());
        startActivity(fullScreenIntent);
    }
}
