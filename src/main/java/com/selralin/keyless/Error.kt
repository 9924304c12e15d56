/*
 * Unchecked base exception whose message and cause both default to null.
 */
package com.selralin.keyless

open class Error : RuntimeException {
    constructor(message: String? = null, exception: Exception? = null) : super(message, exception)
}
