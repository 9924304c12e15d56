/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The key is a 256-bit
 * key derived by PBKDF2 with HMAC-SHA512 from the passphrase, salt and iteration count in the
 * given EncryptionKey. Both methods rebuild the key and cipher on each call and share no state, so
 * decrypt only recovers a message given the same passphrase, salt, iterations and iv that encrypt
 * used.
 */
package com.selralin.keyless

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal class AESEncryptionHandler : EncryptionHandler {
    companion object {
        // The length of the key being derived
        private const val DERIVED_KEY_LENGTH = 256
        // The algorithm to derive the encryption key
        private const val DERIVED_KEY_ALGORITHM = "PBKDF2withHmacSHA512"
        // The algorithm to encrypt data
        private const val ENCRYPTION_ALGORITHM = "AES"
        // The cipher transformation for encryption
        private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    }

    override fun encrypt(message: ByteArray, encryptionKey: EncryptionHandler.EncryptionKey): ByteArray {
        // The key length is in bits, so the factory yields 32 key bytes, which selects AES-256.
        val spec = PBEKeySpec(
            encryptionKey.passphrase.toCharArray(),
            encryptionKey.salt,
            encryptionKey.iterations,
            DERIVED_KEY_LENGTH
        )
        val key = SecretKeyFactory
            .getInstance(DERIVED_KEY_ALGORITHM)
            .generateSecret(spec)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        val secretKeySpec = SecretKeySpec(key.encoded, ENCRYPTION_ALGORITHM)
        // Cipher.init throws if the iv is not exactly 16 bytes, the AES block size.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            secretKeySpec,
            IvParameterSpec(encryptionKey.iv)
        )
        // PKCS5 padding always adds 1 to 16 bytes, so a 16-byte message encrypts to 32 bytes.
        return cipher.doFinal(message)
    }

    override fun decrypt(encrypted: ByteArray, encryptionKey: EncryptionHandler.EncryptionKey): ByteArray {
        val spec = PBEKeySpec(
            encryptionKey.passphrase.toCharArray(),
            encryptionKey.salt,
            encryptionKey.iterations,
            DERIVED_KEY_LENGTH
        )
        val key = SecretKeyFactory
            .getInstance(DERIVED_KEY_ALGORITHM)
            .generateSecret(spec)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        val secretKeySpec = SecretKeySpec(key.encoded, ENCRYPTION_ALGORITHM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKeySpec,
            IvParameterSpec(encryptionKey.iv)
        )
        // doFinal throws if the input is not a whole number of blocks or the padding does not
        // check out, as happens with a wrong key.
        return cipher.doFinal(encrypted)
    }
}
