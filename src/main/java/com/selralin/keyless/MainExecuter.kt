/*
 * Schedules a callback on the given Android Handler after seconds times 1000 milliseconds.
 */
package com.selralin.keyless

import android.os.Handler

class MainExecuter(private val handler: Handler) : AsyncExecuter {
    override fun after(seconds: Int, execute: () -> Unit) {
        handler.postDelayed({ execute() }, seconds.toLong() * 1000)
    }
}
