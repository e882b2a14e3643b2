/*
 * Checks DescriptionEditActivityContract. createIntent must target EditDescActivity and carry the
 * given string in the "place" extra. parseResult must return the "desc" extra only when the code
 * is RESULT_OK and the text is non-empty, and null otherwise.
 */
package com.elrenix.myplaces

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.elrenix.myplaces.contracts.DescriptionEditActivityContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DescriptionContractTest {
    @Test fun contractRules() {
        val c = DescriptionEditActivityContract()
        val intent = c.createIntent(RuntimeEnvironment.getApplication(), "encoded")
        assertEquals(EditDescActivity::class.java.name, intent.component!!.className)
        assertEquals("encoded", intent.getStringExtra("place"))

        fun desc(t: String) = Intent().putExtra("desc", t)
        // Each triple is a result code, returned data and expected value: null data, data without
        // "desc", a cancelled result, empty text and one valid text.
        val cases = listOf(
            Triple(RESULT_OK, null, null), Triple(RESULT_OK, Intent(), null),
            Triple(RESULT_CANCELED, desc("text"), null), Triple(RESULT_OK, desc(""), null),
            Triple(RESULT_OK, desc("text"), "text"))
        // The message names the failing case by its code and intent.
        for ((code, data, result) in cases) assertEquals("$code $data", result, c.parseResult(code, data))
    }
}
