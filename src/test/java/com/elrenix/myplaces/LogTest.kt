/*
 * Writes six log lines, each carrying a unique mark, opens LogActivity and checks the colour span
 * at each mark in logTextView. The expected colours are the error colour for error-level lines and
 * for a line containing lowercase "error". Lines tagged ROZEN below error level, or mentioning the
 * package name, get the primary colour. The warning with a capitalised "Error" gets no colour. The
 * menu item must then clear the log on screen and for a new LogActivity.
 */
package com.elrenix.myplaces

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(LogActivity::class.java).setup().get()
    private fun text(a: LogActivity) = a.findViewById<TextView>(R.id.logTextView).text

    @Test fun linesAreColouredAndMenuDeletesLog() {
        // The nanoTime suffix keeps these lines distinct from anything else already in the log.
        val m = "mark${System.nanoTime()}"
        val error = app.getColor(R.color.error)
        val primary = app.getColor(R.color.primaryColor)
        Log.e("Other", "$m-1")
        Log.i("Other", "$m-2 an error")
        Log.e("ROZEN", "$m-3")
        Log.d("ROZEN", "$m-4")
        Log.i("Other", "$m-5 com.elrenix.myplaces")
        Log.w("Other", "$m-6 Error")
        val expected = listOf(error, error, error, primary, primary, null)

        val a = open()
        val shown = text(a) as Spanned
        expected.forEachIndexed { i, colour ->
            val start = shown.indexOf("$m-${i + 1}")
            assertTrue(start >= 0)
            val spans = shown.getSpans(start, start + 1, ForegroundColorSpan::class.java)
            // singleOrNull gives null both for no span and for several spans, so only exactly one
            // span with the right colour passes a coloured line.
            assertEquals("line ${i + 1}", colour, spans.singleOrNull()?.foregroundColor)
        }

        shadowOf(a).clickMenuItem(R.id.item_delete_log)
        assertEquals("", text(a).toString())
        // A newly opened LogActivity must no longer contain the mark, so the deletion is not only
        // on screen.
        assertFalse(text(open()).contains(m))
    }
}
