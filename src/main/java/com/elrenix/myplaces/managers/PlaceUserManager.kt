/*
 * Creates, reads and renames user records in the "users" collection of the shared storage's
 * database. Each method first queries by the "id" field instead of the document id, then acts
 * inside asynchronous listeners, so results show up only in the log or a callback. The class holds
 * no state of its own and fetches the storage from AppSingleton on every call.
 */
package com.elrenix.myplaces.managers

import android.util.Log

import com.elrenix.myplaces.AppSingleton
import com.elrenix.myplaces.models.User

class PlaceUserManager {
    fun createUser(id: String, userName: String){
        val storage = AppSingleton.getMyPlacesStorage()
        val user = User(id = id, userName = userName)
        // createDate is whatever the User constructor supplies, since only id and userName are
        // passed.
        val userData = hashMapOf(
            "id" to user.id,
            "userName" to user.userName,
            "createDate" to user.createDate
        )
        storage.db.collection("users")
            .whereEqualTo("id", user.id)
            .get()
            .addOnSuccessListener {
                // A document is added only when no record has this id, and add() gives it a
                // generated document id, so the other methods must look users up by the "id"
                // field.
                if(it.isEmpty){
                    storage.db.collection("users").add(userData)
                        .addOnSuccessListener {
                            Log.d("ROZEN", "New user has been added to db")
                        }
                        .addOnFailureListener {
                            Log.e("ROZEN", "Could not add user: $it")
                        }
                } else {
                    Log.d("ROZEN", "User exists already")
                }
            }
            .addOnFailureListener {
                Log.e("ROZEN", "Could not get user: $it")
            }
    }

    fun getUser(id: String, callback: (user: User?) -> Unit){
        val storage = AppSingleton.getMyPlacesStorage()
        storage.db.collection("users").whereEqualTo("id", id)
            .get().addOnSuccessListener { snapshot ->
                if (!snapshot.isEmpty){
                    // If several documents share the id, only the first in the result is returned.
                    val user = snapshot.toObjects(User::class.java)[0]
                    Log.d("ROZEN", "User data retrieved correctly")
                    callback.invoke(user)
                } else {
                    Log.e("ROZEN", "User with id=$id not found")
                    callback.invoke(null)
                }
            }.addOnFailureListener {
                Log.e("ROZEN", "Error occurred while getting user data: $it")
                // The callback gets null both when no user matches and when the query fails, so
                // callers cannot tell the two apart.
                callback.invoke(null)
            }
    }

    fun changeUserName(id: String, newName: String) {
        val storage = AppSingleton.getMyPlacesStorage()
        storage.db.collection("users").whereEqualTo("id", id)
            .get().addOnSuccessListener {
                // Renaming happens only on exactly one match; zero or several matches fall to the
                // else branch and nothing changes.
                if (it.count() == 1) {
                    val doc = storage.db.collection("users")
                        .document(it.documents[0].id)
                    // The name is trimmed before storing, so "  Ann " becomes "Ann".
                    doc.update("userName", newName.trim())
                        .addOnSuccessListener {
                            Log.d("ROZEN", "User name has been changed")
                        }
                        .addOnFailureListener { ex ->
                            Log.e("ROZEN", "User with id=$id did not update correctly: $ex")
                        }
                } else {
                    Log.d("ROZEN", "User with id=$id did not find.")
                }
            }
            .addOnFailureListener {
                Log.e("ROZEN", "Could not find user of id=$id, due an error: $it")
            }
    }
}
