/*
 * Converts an IntArray to bytes element by element, and a Long to its eight big-endian bytes.
 */
package com.selralin.keyless

import java.nio.ByteBuffer

fun IntArray.toByteArray(): ByteArray {
    // Keeps only the low 8 bits of each element, so 256 becomes 0.
    return this.map { it.toByte() }.toByteArray()
}

fun Long.toByteArray(): ByteArray {
    val byteBuffer = ByteBuffer.allocate(Long.SIZE_BYTES)
    byteBuffer.putLong(0, this)
    return byteBuffer.array()
}
