/*
 * Builds a keyless command frame from reservation token data and a signed command message.
 * buildDeviceCommandPayload fills a reservation header and a command header. Each header holds a
 * version, a two-byte little-endian length, a four-byte hash prefix, a signature or hash, and a
 * CRC32. The bytes getter then joins the reservation header, token, command header and message in
 * that order.
 */
package com.selralin.keyless

import java.util.zip.CRC32

data class DeviceCommandPayload(
    val reservationSignaturePayload: ReservationSignaturePayload,
    val reservationToken: ByteArray,
    val commandSignaturePayload: CommandSignaturePayload,
    val commandMessage: ByteArray
) {
    val bytes: ByteArray
        get() {
            // Recomputed on each read, so every access allocates a fresh array.
            return reservationSignaturePayload.bytes +
                    reservationToken +
                    commandSignaturePayload.bytes +
                    commandMessage
        }

    companion object {
        /**
         * Equals -128, which is the byte 0x80.
         */
        const val MESSAGE_TYPE: Byte = -0b1000_0000

        fun buildDeviceCommandPayload(
            keylessTokenInfo: KeylessTokenInfo, commandMessage: ByteArray,
            signedCommandMessageHash: ByteArray
        ): DeviceCommandPayload {
            // One instance serves both checksums; the reset before the second one keeps the first
            // input out of it.
            val crc = CRC32()

            // Build Reservation Signature Payload
            crc.update((keylessTokenInfo.reservationTokenSignature + keylessTokenInfo.reservationToken))
            // A 300-byte token gives length bytes 0x2C, 0x01, and sizes above 65535 keep only
            // their low 16 bits; copyOf(4) cuts a longer hash to four bytes or zero-pads a shorter
            // one, and takeLast(4) keeps the low 32 bits of the 8-byte big-endian CRC value.
            val reservationSignaturePayload = ReservationSignaturePayload(
                version = ReservationSignaturePayload.PROTOCOL_VERSION,
                // Token size as two little-endian bytes
                lengthOfReservationToken = byteArrayOf(
                    (keylessTokenInfo.reservationToken.size and 0xff).toByte(),
                    (keylessTokenInfo.reservationToken.size shr 8 and 0xff).toByte()
                ),
                tenantModulusHash = keylessTokenInfo.tenantModulusHash.copyOf(4),
                reservationTokenSignature = keylessTokenInfo.reservationTokenSignature,
                crc = crc.value.toByteArray().takeLast(4).toByteArray()
            )

            // Build Command Signature Payload
            crc.reset()
            // This checksum covers the signed hash followed by the message, in that order.
            crc.update((signedCommandMessageHash + commandMessage))
            val commandSignaturePayload = CommandSignaturePayload(
                protocolVersion = CommandSignaturePayload.PROTOCOL_VERSION,
                // Message size as two little-endian bytes
                commandMessageSize = byteArrayOf(
                    (commandMessage.size and 0xff).toByte(),
                    (commandMessage.size shr 8 and 0xff).toByte()
                ),
                reservationPrivilegeId = keylessTokenInfo.reservationModulusHash.copyOf(4),
                signedMessageHash = signedCommandMessageHash,
                crc32 = crc.value.toByteArray().takeLast(4).toByteArray()
            )

            return DeviceCommandPayload(
                reservationSignaturePayload = reservationSignaturePayload,
                reservationToken = keylessTokenInfo.reservationToken,
                commandSignaturePayload = commandSignaturePayload,
                commandMessage = commandMessage
            )
        }
    }
}
