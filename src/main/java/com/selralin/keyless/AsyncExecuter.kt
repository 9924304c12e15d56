/*
 * Schedules a block to run after a delay in whole seconds.
 */
package com.selralin.keyless

internal interface AsyncExecuter {
    fun after(seconds: Int, execute: () -> Unit)
}
