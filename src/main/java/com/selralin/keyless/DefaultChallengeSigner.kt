package com.selralin.keyless

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Reads the key as base64 of a PKCS#8 RSA private key and signs with SHA256withRSA.
 */
class DefaultChallengeSigner : ChallengeSigner {
    override fun sign(data: ByteArray, privateKey: String): ByteArray {
        // Base64.DEFAULT accepts line breaks; a malformed key throws IllegalArgumentException or
        // InvalidKeySpecException.
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)))
        // A new Signature on every call, so calls never share signing state.
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(key)
        signature.update(data)
        return signature.sign()
    }
}
