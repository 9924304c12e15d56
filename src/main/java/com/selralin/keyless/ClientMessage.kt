package com.selralin.keyless

/**
 * One command for the device, with the token whose keys sign it.
 */
class ClientMessage(
    val deviceCommandMessage: ByteArray,
    val keylessTokenInfo: KeylessTokenInfo
)
