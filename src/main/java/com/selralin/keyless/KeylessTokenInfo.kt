/*
 * Fields decoded from a keyless token; KeylessClient reads the BLE service UUID and sends the
 * whole record with each command.
 */
package com.selralin.keyless

data class KeylessTokenInfo(
    val bleServiceUUID: String,
    val reservationPrivateKey: String,
    val reservationModulusHash: ByteArray,
    val tenantModulusHash: ByteArray,
    val reservationToken: ByteArray,
    val reservationTokenSignature: ByteArray
)
