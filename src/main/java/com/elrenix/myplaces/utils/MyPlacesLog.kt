/*
 * Runs the logcat command to dump the device log as text or to clear it.
 */
package com.elrenix.myplaces.utils

import java.io.IOException

/**
 * The app's log, as the device's logcat prints it.
 */
class MyPlacesLog {

    @Throws(IOException::class)
    fun read(): StringBuilder {
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d"))
        val log = StringBuilder()
        // logcat -d exits after dumping, so reading ends when its output closes.
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { log.append(it).append('\n') }
        }
        return log
    }

    @Throws(IOException::class)
    fun clear() {
        // waitFor makes clear return only after logcat -c has finished.
        Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor()
    }
}
