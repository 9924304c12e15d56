/*
 * Declares encryption and decryption of byte arrays, each driven by an EncryptionKey bundle of
 * salt, IV, passphrase and iteration count. Kotlin has no checked exceptions, so the @Throws lists
 * only put these JCA exceptions into the JVM signatures, which makes Java callers handle them.
 */
package com.selralin.keyless

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface EncryptionHandler {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(message: ByteArray, encryptionKey: EncryptionKey): ByteArray

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(encrypted: ByteArray, encryptionKey: EncryptionKey): ByteArray

    /**
     * A plain class rather than a data class, so two keys with equal contents are still not equal,
     * and its arrays are held as given.
     */
    class EncryptionKey(
        val salt: ByteArray,
        val iv: ByteArray,
        val passphrase: String,
        val iterations: Int
    )
}
