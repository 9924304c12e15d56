/*
 * Forwards log calls at five levels to Android's Log, tagging each line with the class name of the
 * code that called the logger, read from a fresh stack trace.
 */
package com.selralin.keyless

import android.util.Log

internal class AndroidLogger : Logger {
    companion object {
        /**
         * Frame 0 is getTag, frame 1 the level method, and frame 2 its caller.
         */
        private const val CALL_STACK_INDEX = 2
    }

    private fun getTag(): String {
        val tag: String
        val ste = Throwable().stackTrace

        if (ste.size <= CALL_STACK_INDEX) {
            // Used when the stack is too short to reach frame 2.
            tag = "com.selralin.keyless"
        } else {
            tag = ste[CALL_STACK_INDEX].className
        }
        return tag
    }

    override fun v(message: Any) {
        Log.v(getTag(), message.toString())
    }

    override fun d(message: Any) {
        Log.d(getTag(), message.toString())
    }

    override fun i(message: Any) {
        Log.i(getTag(), message.toString())
    }

    override fun w(message: Any) {
        Log.w(getTag(), message.toString())
    }

    override fun e(message: Any) {
        Log.e(getTag(), message.toString())
    }
}
