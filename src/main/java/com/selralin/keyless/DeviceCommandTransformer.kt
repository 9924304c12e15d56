/*
 * Converts a set of Operation values into one byte array.
 */
package com.selralin.keyless

interface DeviceCommandTransformer {
    fun transform(operations: Set<Operation>): ByteArray
}
