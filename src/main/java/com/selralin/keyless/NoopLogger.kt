/*
 * Logger that discards every message; KeylessClient uses it when no logger is passed.
 */
package com.selralin.keyless

class NoopLogger : Logger {
    override fun v(message: Any) = Unit
    override fun d(message: Any) = Unit
    override fun i(message: Any) = Unit
    override fun w(message: Any) = Unit
    override fun e(message: Any) = Unit
}
