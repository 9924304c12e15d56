/*
 * Callbacks through which a Socket reports opening, received data, completed sends, failures and
 * unexpected closure.
 */
package com.selralin.keyless

interface SocketDelegate {
    fun onSocketOpen(socket: Socket)
    fun onSocketReceive(socket: Socket, dataReceived: ByteArray)
    fun onSocketSend(socket: Socket)
    fun onSocketFailToReceive(socket: Socket, error: Error)
    fun onSocketFailToSend(socket: Socket, error: Error)
    fun onSocketClosedUnexpectedly(socket: Socket, error: Error)
}
