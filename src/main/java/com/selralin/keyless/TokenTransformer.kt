package com.selralin.keyless

import com.google.protobuf.InvalidProtocolBufferException

/**
 * Transforms authentication token into object compatible
 * with bluetooth socket.
 */
interface TokenTransformer {

    /**
     * @return transformed token
     */
    @Throws(InvalidProtocolBufferException::class)
    fun transform(token: String): KeylessTokenInfo

}
