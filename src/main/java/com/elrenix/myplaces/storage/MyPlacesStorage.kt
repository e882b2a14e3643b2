/*
 * Holds the Firestore instance and reaches the Firebase Storage root, where each image is kept
 * under its file name. send uploads a file and delete removes objects by name. Both start
 * asynchronous tasks and return before those tasks finish; their outcome only reaches the log.
 */
package com.elrenix.myplaces.storage

import android.net.Uri
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import java.io.File

/**
 * The database of places and users, and the store of the published images, kept by image name.
 */
class MyPlacesStorage {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun getStorageRef(): StorageReference = Firebase.storage.reference

    /**
     * The name is a child path of the root, so uploading another file with the same name replaces
     * the stored object.
     */
    fun getStorageRef(name: String): StorageReference = getStorageRef().child(name)

    fun send(file: File) {
        getStorageRef(file.name).putFile(Uri.fromFile(file))
            .addOnSuccessListener { Log.d("ROZEN", "Image uploaded: ${file.name}") }
            .addOnFailureListener { Log.e("ROZEN", "Image upload failed: ${file.name}: $it") }
    }

    /**
     * Each deletion is its own task, so a failed one does not stop the rest.
     */
    fun delete(names: List<String>) {
        for (name in names) {
            getStorageRef(name).delete()
                .addOnFailureListener { Log.e("ROZEN", "Image was not deleted: $name: $it") }
        }
    }
}
