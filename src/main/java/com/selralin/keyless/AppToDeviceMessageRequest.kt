/*
 * A type 0x00 message whose body is the version bytes, so bytes is [0x00, 0x01, 0x00].
 */
package com.selralin.keyless

internal class AppToDeviceMessageRequest : AppToDeviceMessage(
    MESSAGE_TYPE,
    PROTOCOL_VERSION
) {
    companion object {
        private val PROTOCOL_VERSION = byteArrayOf(0x01, 0x00)
        private const val MESSAGE_TYPE: Byte = 0x00
    }
}
