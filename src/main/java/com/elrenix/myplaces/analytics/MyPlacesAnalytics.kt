/*
 * Wraps the Firebase Analytics instance for a context, so callers can log events and set the user
 * id.
 */
package com.elrenix.myplaces.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class MyPlacesAnalytics(ctx: Context){
    private val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(ctx)

    fun log(id: String, itemName: String, itemContentType: String){
        val bundle = Bundle()
        // Each event carries a single parameter, keyed by itemName with itemContentType as its
        // value.
        bundle.putString(itemName, itemContentType)
        mFirebaseAnalytics.logEvent(id, bundle)
    }

    fun setUser(name: String) {
        mFirebaseAnalytics.setUserId(name)
    }
}
