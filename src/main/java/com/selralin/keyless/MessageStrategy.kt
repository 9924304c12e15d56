/*
 * Receives the success or failure outcome of a sent client message.
 */
package com.selralin.keyless

interface MessageStrategy {
    fun onSuccess()
    fun onFailure(error: Error)
}
