/*
 * One signed block of a command frame; bytes joins version, privilege id, hash, size and CRC in
 * that order, not in constructor order.
 */
package com.selralin.keyless

data class CommandSignaturePayload(
    val protocolVersion: ByteArray,
    val commandMessageSize: ByteArray,
    val reservationPrivilegeId: ByteArray,
    val signedMessageHash: ByteArray,
    val crc32: ByteArray
) {
    companion object {
        val PROTOCOL_VERSION = byteArrayOf(0x01, 0x00)
    }

    val bytes: ByteArray
        get() = protocolVersion + reservationPrivilegeId + signedMessageHash + commandMessageSize + crc32
}
