package com.selralin.keyless

/**
 * Lets tests replace signing; DefaultChallengeSigner reads a PKCS#8 RSA key.
 */
interface ChallengeSigner {
    /**
     * Signs the data with the token's private key; throws when the key can't be read.
     */
    fun sign(data: ByteArray, privateKey: String): ByteArray
}
