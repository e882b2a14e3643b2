/*
 * Launches EditDescActivity with the input string under the "place" extra and reads its "desc"
 * extra back as the result.
 */
package com.elrenix.myplaces.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.elrenix.myplaces.EditDescActivity

class DescriptionEditActivityContract : ActivityResultContract<String, String?>() {
    override fun createIntent(context: Context, input: String?): Intent {
        return Intent(context, EditDescActivity::class.java).apply {
            putExtra("place", input)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        // Yields null when there is no intent or extra, when the result code is not RESULT_OK, or
        // when the text is empty; otherwise yields the text.
        val text = intent?.getStringExtra("desc") ?: return null
        return when {
            resultCode != Activity.RESULT_OK || text.isEmpty() -> null
            else -> text
        }
    }
}
