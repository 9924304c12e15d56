/*
 * Parses a 35-byte challenge frame with type byte 1 and version bytes 1, 0, and keeps the trailing
 * 32 bytes. Any mismatch makes require throw IllegalArgumentException.
 */
package com.selralin.keyless

class IncomingChallenge(data: ByteArray) {
    val randomBytes: ByteArray

    init {
        require(data.size == DATA_SIZE)
        require(data[0] == MESSAGE_TYPE)
        require(data.sliceArray(1 until 3).contentEquals(PROTOCOL_VERSION))

        randomBytes = data.sliceArray(3 until DATA_SIZE)
    }

    companion object {
        private const val DATA_SIZE = 35
        private const val MESSAGE_TYPE: Byte = 0b0000_0001
        private val PROTOCOL_VERSION: ByteArray = byteArrayOf(1, 0)
    }
}
