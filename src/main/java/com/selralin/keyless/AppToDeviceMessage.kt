/*
 * Serialises a message as its one type byte followed by its body.
 */
package com.selralin.keyless

internal open class AppToDeviceMessage(
    private val messageType: Byte,
    private val body: ByteArray
) : CommandProtocolMessage {
    override val bytes: ByteArray
        get() = byteArrayOf(messageType) + body
}
