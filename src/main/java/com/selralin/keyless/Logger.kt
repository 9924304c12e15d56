/*
 * Logging sink with one method per level, verbose through error, each taking any object.
 */
package com.selralin.keyless

interface Logger {
    fun v(message: Any)
    fun d(message: Any)
    fun i(message: Any)
    fun w(message: Any)
    fun e(message: Any)
}
