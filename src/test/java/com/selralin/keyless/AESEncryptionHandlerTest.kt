/*
 * Checks that AESEncryptionHandler gets back under one EncryptionKey what it encrypted, and that a
 * key differing only in passphrase cannot decrypt it.
 */
package com.selralin.keyless

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import javax.crypto.BadPaddingException

class AESEncryptionHandlerTest {
    private val handler: EncryptionHandler = AESEncryptionHandler()
    private val key = EncryptionHandler.EncryptionKey(ByteArray(16) { 1 }, ByteArray(16) { 2 }, "passphrase", 1000)

    @Test
    fun decryptReturnsWhatEncryptTookUnderTheSameKey() {
        val message = "unlock the car".toByteArray()
        val encrypted = handler.encrypt(message, key)
        // The 14-byte message encrypts to 16 bytes, one padded block.
        assertEquals(16, encrypted.size)
        assertNotEquals(message.toList(), encrypted.toList().take(message.size))
        assertEquals(message.toList(), handler.decrypt(encrypted, key).toList())
    }

    @Test(expected = BadPaddingException::class)
    fun anotherPassphraseDoesNotDecrypt() {
        val encrypted = handler.encrypt(ByteArray(20), key)
        // Same salt and IV with another passphrase: decrypting fails the padding check and throws
        // BadPaddingException.
        handler.decrypt(encrypted, EncryptionHandler.EncryptionKey(key.salt, key.iv, "other passphrase", 1000))
    }
}
