/*
 * Error singletons, one for each reason Bluetooth LE can't be used.
 */
package com.selralin.keyless

internal open class BLeAdapterError: Error() {
    object BluetoothNotEnabled : BLeAdapterError()
    object BLeNotSupported : BLeAdapterError()
    object BLeAdvertisingNotSupported : BLeAdapterError()
}
