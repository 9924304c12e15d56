/*
 * Contract for a BLE-configured byte channel that reports its events to a delegate.
 */
package com.selralin.keyless

interface Socket {
    fun close()

    fun open(configuration: BLeSocketConfiguration)
    fun sendData(data: ByteArray)

    var delegate: SocketDelegate
    val mtu: Int?
}
