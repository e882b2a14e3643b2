/*
 * Robolectric tests of the sign-in that MainActivity performs through AppSingleton's auth object.
 * A first start stores a UUID userId and one user document, and a later start reuses both. With no
 * network nothing happens, and a failed login shows an error toast and closes the activity.
 */
package com.elrenix.myplaces

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.net.ConnectivityManager
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyPlacesData", 0)
    private val auth = AppSingleton.getMyPlacesAuth()

    @Before fun reset() {
        FirebaseFirestore.getInstance().clearPersistence()
        FirebaseAuth.getInstance().signOut()
        prefs.edit().clear().putString("consent", "yes").commit()
        // With consent and all three permissions already given, MainActivity neither requests
        // permissions nor opens ConsentActivity, which StartTest shows it does otherwise.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION)
    }

    private fun users() = FirebaseFirestore.getInstance().collection("users").get().result.documents
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun signInCreatesUserOnce() {
        val first = start()
        assertTrue(auth.isLogged())
        val id = prefs.getString("userId", null)!!
        // Round-tripping the id through UUID.fromString proves that it is a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString())
        assertEquals(listOf(id), users().map { it.get("id") })
        // The same id is passed to analytics, which the test sees only through its log line.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "setUserId: $id" })
        first.pause().stop().destroy()
        // Destroying the activity signs out.
        assertFalse(auth.isLogged())
        start()
        assertTrue(auth.isLogged())
        assertEquals(id, prefs.getString("userId", null))
        // The second start reuses the stored id and adds no second user document.
        assertEquals(1, users().size)
    }

    @Test fun offlineDoesNothing() {
        // A null active network is how the test makes the device offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start()
        assertFalse(auth.isLogged())
        assertFalse(prefs.contains("userId"))
        assertTrue(users().isEmpty())
    }

    @Test fun failedSignInShowsErrorAndCloses() {
        prefs.edit().remove("consent").commit()
        val main = start().get()
        // The empty password makes the login fail, and reaching the success callback would fail
        // the test.
        auth.login("a@b.example", "", main) { fail() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
        assertFalse(auth.isLogged())
    }
}
