/*
 * Accepts only a two-byte frame whose first byte is -127 (0x81) and exposes the second byte. On
 * any other input, require throws IllegalArgumentException.
 */
package com.selralin.keyless

class IncomingChallengeAck(data: ByteArray) {
    val ackValue: Byte

    init {
        require(data.size == DATA_SIZE)
        require(data[0] == MESSAGE_TYPE)

        ackValue = data[1]
    }

    companion object {
        private const val DATA_SIZE = 2
        private const val MESSAGE_TYPE: Byte = -0b0111_1111
    }
}
