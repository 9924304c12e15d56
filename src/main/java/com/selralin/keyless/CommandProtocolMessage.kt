/*
 * Something a command protocol sends, exposed as its encoded bytes.
 */
package com.selralin.keyless

interface CommandProtocolMessage {
    val bytes: ByteArray
}
