/*
 * Robolectric tests of MainActivity's start. Unless CAMERA, READ_EXTERNAL_STORAGE and
 * ACCESS_MEDIA_LOCATION are all granted, it requests all three with request code 1. It then opens
 * ConsentActivity, whose buttons store or withhold consent, and it closes when the permission
 * answer holds a denial or nothing. reset clears the preferences, so no consent is stored when a
 * test starts.
 */
package com.elrenix.myplaces

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyPlacesData", 0)
    /**
     * These are kept in the order MainActivity requests them, because the lists are compared
     * whole.
     */
    private val all = listOf(CAMERA, READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION)

    @Before fun reset() { prefs.edit().clear().commit() }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun launcherStartAsksPermissionsAndConsent() {
        assertTrue(app is AppSingleton)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val req = shadowOf(main).lastRequestedPermission
        assertEquals(1, req.requestCode)
        assertEquals(all, req.requestedPermissions.toList())
        val consent = shadowOf(main).nextStartedActivity
        assertEquals(ConsentActivity::class.java.name, consent.component!!.className)

        val no = Robolectric.buildActivity(ConsentActivity::class.java, consent).setup().get()
        no.findViewById<Button>(R.id.noConsentButton).performClick()
        assertTrue(no.isFinishing)
        // The no button closes the screen and stores nothing, while the yes button below stores
        // "yes" and closes.
        assertFalse(prefs.contains("consent"))
        val yes = Robolectric.buildActivity(ConsentActivity::class.java, consent).setup().get()
        yes.findViewById<Button>(R.id.yesConsentButton).performClick()
        assertTrue(yes.isFinishing)
        assertEquals("yes", prefs.getString("consent", null))
    }

    @Test fun permissionRules() {
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        // With two of the three granted, all three are still requested, not only the missing one.
        assertEquals(all, shadowOf(main()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_MEDIA_LOCATION)
        // Once all three are granted, nothing is requested.
        assertNull(shadowOf(main()).lastRequestedPermission)
        val g = PERMISSION_GRANTED
        // In these cases, all granted keeps the activity open, any denial closes it, and an empty
        // result, as for an interrupted request, closes it too.
        for ((results, closes) in listOf(intArrayOf(g, g, g) to false, intArrayOf(g, PERMISSION_DENIED, g) to true, intArrayOf() to true)) {
            val main = main()
            // Request code 1 matches the one asserted for the launcher start.
            main.onRequestPermissionsResult(1, all.toTypedArray(), results)
            assertEquals(results.toList().toString(), closes, main.isFinishing)
        }
    }
}
