/*
 * Checks a ten-byte device frame's fixed bytes and records whether byte 3 reports success.
 */
package com.selralin.keyless

/**
 * A device to App response for a binary data request.
 */
internal class BinaryDataResponse(data: ByteArray) {
    companion object {
        const val MESSAGE_TYPE: Byte = 0x22
        const val DATA_SIZE = 10
        private const val BODY_LENGTH: Byte = 0x04
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
        private const val SUCCESS: Byte = 0x01
    }

    /**
     * Null means the frame failed a check; otherwise true only when byte 3 equals SUCCESS.
     */
    var isTransmissionSuccess: Boolean? = null

    init {
        // A failed require throws IllegalArgumentException and yields null, so a 9-byte array
        // gives null before any indexing.
        isTransmissionSuccess = try {
            require(data.size == DATA_SIZE)
            require(data[0] == STX)
            require(data[1] == MESSAGE_TYPE)
            require(data[2] == BODY_LENGTH)
            require(data[9] == ETX)

            data[3] == SUCCESS
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
