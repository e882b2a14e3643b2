/*
 * Wraps Firebase email and password sign-in. init must run before isLogged or login, since both
 * read the lateinit auth field, while logout reads Firebase.auth instead.
 */
package com.elrenix.myplaces.auth

import android.util.Log
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.elrenix.myplaces.MainActivity
import com.elrenix.myplaces.R
import com.elrenix.myplaces.utils.Helper

class MyPlacesAuth {
    private lateinit var auth: FirebaseAuth
    private lateinit var user: FirebaseUser

    fun init() {
        auth = FirebaseAuth.getInstance()
    }

    fun isLogged(): Boolean {
        return auth.currentUser != null
    }

    fun login(email: String, pass: String, activity: MainActivity, callback: ()->Unit) {
        // With no network the method returns without invoking the callback or showing any message.
        if(!Helper().isNetworkAvailable(activity)) {
            Log.d("ROZEN", "Firebase: no internet")
            return
        }
        auth.signInWithEmailAndPassword(email, pass)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // Sign in success, keep the signed-in user
                    Log.d("ROZEN", "Firebase: signInWithEmail:success")
                    // The user field is set only here, after a successful sign-in, and the
                    // callback runs only after it is set.
                    user = auth.currentUser!!
                    callback.invoke()
                } else {
                    // If sign in fails, display a message to the user.
                    Log.e("ROZEN", "Firebase: signInWithEmail:failure", task.exception)
                    Toast.makeText(activity.applicationContext, activity.resources.getString(R.string.auth_error),
                        Toast.LENGTH_LONG).show()
                    // A failed sign-in shows the auth_error text and then finishes the calling
                    // activity.
                    activity.finish()
                }
            }
    }

    fun logout() {
        if(isLogged()) {
            Firebase.auth.signOut()
        }
    }
}
