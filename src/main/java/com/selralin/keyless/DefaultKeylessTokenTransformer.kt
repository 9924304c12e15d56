/*
 * Turns a Base64 token string into KeylessTokenInfo: it decodes the string with Base64.DEFAULT,
 * parses the bytes as a CarshareToken protobuf, and copies its fields across.
 */
package com.selralin.keyless

import android.util.Base64

import com.google.protobuf.InvalidProtocolBufferException

import unnamed.CarshareTokenOuterClass

class DefaultKeylessTokenTransformer: TokenTransformer {
    /**
     * Invalid protobuf bytes raise InvalidProtocolBufferException, and malformed Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    @Throws(InvalidProtocolBufferException::class)
    override fun transform(token: String): KeylessTokenInfo {
        val tokenProto = CarshareTokenOuterClass.CarshareToken.parseFrom(Base64.decode(token.toByteArray(), Base64.DEFAULT))
        // The protobuf ByteString fields are copied into byte arrays; the service UUID and the
        // private key are passed on as parsed.
        return KeylessTokenInfo(
            tokenProto.bleServiceUuid,
            tokenProto.reservationPrivateKey,
            tokenProto.reservationModulusHash.toByteArray(),
            tokenProto.tenantModulusHash.toByteArray(),
            tokenProto.reservationToken.toByteArray(),
            tokenProto.reservationTokenSignature.toByteArray()
        )
    }
}
