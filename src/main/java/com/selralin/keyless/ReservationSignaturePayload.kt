/*
 * Holds the parts of a reservation signature and joins them into one byte array.
 */
package com.selralin.keyless

data class ReservationSignaturePayload(
    val version: ByteArray,
    val lengthOfReservationToken: ByteArray,
    val tenantModulusHash: ByteArray,
    val reservationTokenSignature: ByteArray,
    val crc: ByteArray
) {
    companion object {
        val PROTOCOL_VERSION = byteArrayOf(0x01, 0x00)
    }

    /**
     * The length field is placed after the signature, not in constructor order.
     */
    val bytes: ByteArray
        get() = version + tenantModulusHash + reservationTokenSignature + lengthOfReservationToken + crc
}
