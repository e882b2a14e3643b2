package com.elrenix.myplaces.managers

import android.os.Environment
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.elrenix.myplaces.AppSingleton
import com.elrenix.myplaces.analytics.AnalyticsEvents
import com.elrenix.myplaces.models.Place
import com.elrenix.myplaces.storage.MyPlacesStorage
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PlaceManager{
    /*
     * lastRecord - a last document to remember
     */
    private var lastRecord: DocumentSnapshot?=null

    /*
     * Saves local copy
     */
    @ExperimentalSerializationApi
    fun savePlace(imgs:List<String>, desc:String, stars:Int, userNameId:String, location: LatLng): Place{
        /* it is a path only - that is how it is stored on file descriptor system */
        /* it is a name only - this is a path on google storage and on database */
        val imgsOnlyName: MutableList<String> = mutableListOf()
        for(img in imgs){
            // Only the file name is kept. It is the key used in cloud storage and in the database.
            imgsOnlyName.add(File(img).name)
        }
        val place = Place(id = UUID.randomUUID().toString(),
            userId = userNameId,
            pictureDate = Date(),
            longitude = location.longitude,
            latitude = location.latitude,
            description = desc,
            stars = stars,
            imageUri = imgs as MutableList<String>,    /* this is a Uri, it is not saved on DB */
            imagesName = imgsOnlyName)

        /* Save record to the external Documents folder of the app */
        val encodedString = encodeToString(place)

        /* save it to files folder */
        val file = File(AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!, "${place.id}.ser")
        // The file name is the place id. Reading and deleting find the file by that same name.
        file.writeText(encodedString)
        Log.i("MYPLACES", "My new place saved: ${file.absolutePath}")

        return place
    }

    @ExperimentalSerializationApi
    fun readPlaces(): ArrayList<Place>{
        val records = arrayListOf<Place>()
        /* get all files that ends with SER */
        val folder = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        // walk() also descends into subfolders. Any file ending in ".ser" is treated as a saved
        // place.
        for (placeFile in folder.walk()) {
            if (!placeFile.isDirectory && placeFile.absolutePath.endsWith(".ser")) {
                /* Read file */
                try {
                    records.add(decodePlaceFromString(placeFile.readText()))
                }
                catch (e:Exception){
                    Log.e("MYPLACES", "decodeFromString failed:$e")
                }
            }
        }

        /* sort a place by picture date */
        if(records.size>1)
            // Newest pictures come first.
            records.sortByDescending({it.pictureDate})


        return records
    }

    fun delete(place: Place) {
        /* remove a local copy of place */
        val folder = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        // The local copy is removed at once. The database deletion runs later, and image removal
        // does not wait for it.
        File(folder, "${place.id}.ser").delete()

        /* remove a place from DB */
        AppSingleton.getMyPlacesStorage().db.collection("places")
            .whereEqualTo("id",place.id)
            .get()
            .addOnSuccessListener { result ->
                if (!result.isEmpty) {
                    // Every document with a matching id is deleted, and analytics are logged once
                    // for each document.
                    for (document in result.documents) {
                        document.reference.delete()
                        AppSingleton.getMyPlacesAnalytics().log(AnalyticsEvents.ANALYTICS_REMOVE_PLACE,
                            "remove_public_place", "images")
                        Log.d("MYPLACES", "Deleted document:${place.id}")
                    }
                }
            }
            .addOnFailureListener{e -> Log.e("MYPLACES", "Could not get document to delete: $e")}

        /* remove images from storage */
        MyPlacesStorage().delete(place.imagesName)
    }

    /**
     * imageUri is left out, so local file paths are never written to the database.
     */
    private fun mapPlace(place: Place): HashMap<String, Any>{
        return hashMapOf(
            "id" to place.id,
            "userId" to place.userId,
            "pictureDate" to place.pictureDate,
            "latitude" to place.latitude,
            "longitude" to place.longitude,
            "description" to place.description,
            "stars" to place.stars,
            "imagesName" to place.imagesName
        )
    }

    /* save data to a database and push data to the storage */
    fun publish(place: Place) {
        val storage = AppSingleton.getMyPlacesStorage()
        /* save data to a database */
        storage.db.collection("places")
            .add(mapPlace(place))
                .addOnSuccessListener { Log.d("MYPLACES", "New place added to collection.")
                    AppSingleton.getMyPlacesAnalytics().log(AnalyticsEvents.ANALYTICS_ADD_NEW_PUBLIC_PLACE, "public_place", "images")
                }
                .addOnFailureListener{Log.e("MYPLACES", "New place was not added correctly to the collection: $it")}

        /* send images to the server */
        for(imgPath in place.imageUri)
            storage.send(File(imgPath))
    }

    /* DB update */
    @ExperimentalSerializationApi
    fun update(place: Place, callback:(result:String)->Unit) {
        /* update the place in database and its local copy */
        val storage = AppSingleton.getMyPlacesStorage()

        /* path of the local copy of the place */
        val folder = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        val file = File(folder, "${place.id}.ser")
        val encodedPlace = encodeToString(place)

        val placeHash = mapPlace(place)
        /* save data to a database */
        storage.db.collection("places")
            .whereEqualTo("id",place.id)
            .get()
            .addOnSuccessListener { result ->
                if (!result.isEmpty) {
                    /* DB entry should be updated */
                    storage.db.collection("places")
                        .document(result.documents[0].id)   // get first identified document - in db can be only one with a such id
                        .set(placeHash)
                        .addOnSuccessListener {
                            Log.d("MYPLACES", "Description was updated successfully, id: ${place.id}")
                            // The local copy is rewritten only after the database write succeeds,
                            // and it is never created if it is missing.
                            if(file.exists()) /* update a local file only if file exists */
                                file.writeText(encodedPlace)
                            // The string "ok" marks success. Any other value is an error message.
                            callback("ok")
                        }
                        .addOnFailureListener{e ->
                            val errMsg = "Description was not updated due to an error: $e"
                                Log.e("MYPLACES", errMsg)
                            callback(errMsg)
                        }
                } else {
                    /* No record in the db - need update only file */
                    if(file.exists()) /* update a local file only if file exists */
                        file.writeText(encodedPlace)
                    callback("ok")
                }
            }
            .addOnFailureListener{
                val errMsg = "Description was not found due to an error: $it"
                Log.e("MYPLACES", errMsg)
                callback(errMsg)
            }
    }

    /* a helper function of db search */
    private fun get(p: QuerySnapshot, callback:(result:List<Place>)->Unit){
        Log.i("MYPLACES", "Read ${p.size()} place(s)")
        if(p.isEmpty){
            lastRecord = null
            callback(arrayListOf<Place>())// an empty list
            return
        }
        // The last document of this page becomes the startAfter cursor for the next page.
        lastRecord = p.documents[p.size()-1]    /* get a last downloaded record */
        val places = p.toObjects(Place::class.java)

        /* read size of the places and save data into array*/
        val folder = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
       for(place in places){
            val uriSize = place.imagesName.size
            // Each name is turned into a path under the app's Pictures folder, in the same order
            // as imagesName.
            for(i in 0..uriSize - 1)
                place.imageUri.add("${folder.absolutePath}/${place.imagesName[i]}")/* add only a path - to load an image */
        }
        callback(places)
    }

    /* a helper function of filtered db search */
    private fun filterAndGet(p: QuerySnapshot, location: LatLng, callback:(result:List<Place>)->Unit){
        Log.i("MYPLACES", "Read ${p.size()} place(s)")
        if(p.isEmpty){
            lastRecord = null
            callback(arrayListOf<Place>())// an empty list
            return
        }
        // The cursor is the last raw document, taken before filtering. The next page therefore
        // continues after everything read here, and an empty filtered result does not mean the
        // data has ended. Only an empty snapshot clears the cursor.
        lastRecord = p.documents[p.size()-1]    /* get a last downloaded record */

        val filteredPlaces : MutableList<Place> = mutableListOf()
        val places = p.toObjects(Place::class.java)
        val folder = AppSingleton.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

        // The edges are rounded to 3 places too, so a place on an edge is compared exactly (2.35 - 0.01 is 2.3400000000000003).
        val minLocation = String.format(Locale.ROOT, "%.3f", String.format(Locale.ROOT, "%.2f", location.longitude).toDouble() - 0.01).toDouble()
        val maxLocation = String.format(Locale.ROOT, "%.3f", String.format(Locale.ROOT, "%.3f", location.longitude).toDouble() + 0.001).toDouble()

        /* firestore ignores longitude - we need to filter our records */
        for(place in places){
            val longi = String.format(Locale.ROOT, "%.3f", place.longitude).toDouble()
            if(longi in minLocation..maxLocation) {
                /* read size of the places and save data into array*/
                val uriSize = place.imagesName.size
                for (i in 0..uriSize - 1)
                    place.imageUri.add("${folder.absolutePath}/${place.imagesName[i]}")/* add only a path - to load an image */
                filteredPlaces.add(place)
            }
        }
        callback(filteredPlaces)
    }

    /* get places for the first time - search by order */
    fun getFirstPlacesFromDb(orderBy:PlaceOrderBy, location: LatLng, callback:(result:List<Place>)->Unit){
        // The cursor is reset so that a new search never continues from an earlier one.
        lastRecord = null
        val storage = AppSingleton.getMyPlacesStorage()
        if(orderBy == PlaceOrderBy.DISTANCE){
            // For example, 52.2297 gives a latitude range of 52.22 ("%.2f" 52.23 - 0.01) to 52.231
            // ("%.3f" 52.230 + 0.001).
            val minLatitude = String.format(Locale.ROOT, "%.2f", location.latitude).toDouble() - 0.01
            val maxLatitude = String.format(Locale.ROOT, "%.3f", location.latitude).toDouble() + 0.001
            storage.db.collection("places")
                .whereGreaterThanOrEqualTo("latitude", minLatitude).whereLessThanOrEqualTo("latitude", maxLatitude)
                .limit(MAX_READ_PLACES).get()
                .addOnSuccessListener { filterAndGet(it, location, callback) }
                .addOnFailureListener {
                    Log.e("MYPLACES", "Could not get documents by location: $it")
                    callback(arrayListOf<Place>())// an empty list
                }
        }
        else {
            val field = when(orderBy){
                PlaceOrderBy.DATE -> "pictureDate"
                PlaceOrderBy.STARS -> "stars"
                else -> ""
            }

            storage.db.collection("places").orderBy(field, Query.Direction.DESCENDING)
                .limit(MAX_READ_PLACES).get()
                .addOnSuccessListener { get(it, callback) }
                .addOnFailureListener {
                    Log.e("MYPLACES", "Could not get documents: $it")
                    callback(arrayListOf<Place>())// an empty list
                }
        }
    }

    /* get all places in a close range of the location */
    fun getAllPlacesInCloseRange(location: LatLng, callback:(result:List<Place>)->Unit){
        val minLatitude = String.format(Locale.ROOT, "%.2f", location.latitude).toDouble() - 0.01
        val maxLatitude = String.format(Locale.ROOT, "%.3f", location.latitude).toDouble() + 0.001

        val storage = AppSingleton.getMyPlacesStorage()
        storage.db.collection("places")
            .whereGreaterThanOrEqualTo("latitude", minLatitude).whereLessThanOrEqualTo("latitude", maxLatitude).get()
            .addOnSuccessListener {
                filterAndGet(it, location, callback)
                // This runs after filterAndGet has set the cursor. This query has no limit and
                // returns everything at once, so clearing the cursor stops getNextPlacesFromDb
                // from paging after it.
                lastRecord = null
            }
            .addOnFailureListener {
                Log.e("MYPLACES", "Could not get documents by location: $it")
                callback(arrayListOf<Place>())// an empty list
            }
    }

    /* get next places - search by order */
    fun getNextPlacesFromDb(orderBy: PlaceOrderBy, location: LatLng, callback:(result:List<Place>)->Unit){
        if(orderBy == PlaceOrderBy.DISTANCE){
            val minLatitude = String.format(Locale.ROOT, "%.2f", location.latitude).toDouble() - 0.01
            val maxLatitude = String.format(Locale.ROOT, "%.3f", location.latitude).toDouble() + 0.001
            // With no cursor, no query is made and the callback is never invoked.
            lastRecord?.let{r->
                val storage = AppSingleton.getMyPlacesStorage()
                storage.db.collection("places")
                    .whereGreaterThanOrEqualTo("latitude", minLatitude).whereLessThanOrEqualTo("latitude", maxLatitude)
                    .startAfter(r).limit(MAX_READ_PLACES).get()
                    .addOnSuccessListener { filterAndGet(it, location, callback) }
                    .addOnFailureListener {
                        Log.e("MYPLACES", "Could not get documents by location: $it")
                        lastRecord = null
                        callback(arrayListOf<Place>())// an empty list
                    }
            }
        }
        else {
            val field = when(orderBy){
                PlaceOrderBy.DATE -> "pictureDate"
                PlaceOrderBy.STARS -> "stars"
                else -> ""
            }
            lastRecord?.let {
                val storage = AppSingleton.getMyPlacesStorage()
                storage.db.collection("places").orderBy(field, Query.Direction.DESCENDING)
                    .startAfter(it).limit(MAX_READ_PLACES).get()
                    .addOnSuccessListener { get(it, callback) }
                    .addOnFailureListener {
                        Log.e("MYPLACES", "Could not get documents: $it")
                        lastRecord = null
                        callback(arrayListOf<Place>())// an empty list
                    }
            }
        }
    }

    /* encode and decode */
    companion object{
        /*
         * MAX_READ_PLACES - defines how much data should be user received from the server
         */
        private const val MAX_READ_PLACES : Long = 10

        @ExperimentalSerializationApi
        fun decodePlaceFromString(str:String):Place{
            return Json.decodeFromString(str)
        }

        @ExperimentalSerializationApi
        fun encodeToString(o: Place):String{
            return Json.encodeToString(o)
        }
    }
}
