/*
 * Displays the app log in a scrollable TextView, coloring each line by its content, and offers a
 * menu item that clears both the stored log and the screen. readLog runs once in onCreate, after
 * setView has bound textView, and deleting the log does not reread it.
 */
package com.elrenix.myplaces

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elrenix.myplaces.utils.MyPlacesLog
import java.io.IOException

class LogActivity : AppCompatActivity() {

    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        setView()
        readLog()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.log_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_delete_log -> {
                MyPlacesLog().clear()
                textView.text = ""
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setView() {
        textView = findViewById(R.id.logTextView)
        textView.movementMethod = ScrollingMovementMethod()
    }

    /**
     * Splits the whole log on both \r and \n, so a \r\n ending yields an empty piece that the
     * isNotEmpty check drops; each kept line gets one \n back before it is appended.
     */
    private fun readLog() {
        try {
            var line = MyPlacesLog().read().toString()
            val eachLine = line.split("\r", "\n")
            eachLine.forEach {
                if (it.isNotEmpty()) {
                    line = it
                    line += "\n"
                    val ss = SpannableString(line)
                    // Error markers are checked first, so a line containing both " E " and
                    // "elrenix" is shown in the error color, not the primary color.
                    if (line.contains(FIND_ERROR1) || line.contains(FIND_ERROR2)) {
                        ss.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    this.applicationContext,
                                    R.color.error
                                )
                            ), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        textView.append(ss)
                    } else if (line.contains(FIND_WORD1) || line.contains(FIND_WORD2)) {
                        ss.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    this.applicationContext,
                                    R.color.primaryColor
                                )
                            ), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        textView.append(ss)
                    } else
                        textView.append(line)
                }
            }
        } catch (e: IOException) {
            // A failed read appends nothing and is only reported to logcat, tagged with
            // FIND_WORD1.
            Log.e(FIND_WORD1, "Reading log failed: $e")
        }
    }

    /**
     * Matching is a case-sensitive substring search with String.contains, so "Error" would not
     * match FIND_ERROR2.
     */
    companion object {
        private const val FIND_WORD1 = "ROZEN"
        private const val FIND_WORD2 = "elrenix"
        private const val FIND_ERROR1 = " E "
        private const val FIND_ERROR2 = "error"
    }
}
