/*
 * Parses raw bytes into a DeviceToAppMessage, possibly throwing InvalidProtocolBufferException.
 */
package com.selralin.keyless

import com.google.protobuf.InvalidProtocolBufferException

interface DeviceToAppMessageTransformer {
    @Throws(InvalidProtocolBufferException::class)
    fun transform(data: ByteArray): DeviceToAppMessage
}
