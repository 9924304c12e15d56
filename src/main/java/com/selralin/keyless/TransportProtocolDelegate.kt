/*
 * Callbacks through which a TransportProtocol reports opening, received data, completed sends,
 * receive and send failures, and unexpected closure. Each callback passes the protocol that raised
 * it, as SocketDelegate does for sockets.
 */
package com.selralin.keyless

interface TransportProtocolDelegate {
    fun onProtocolOpen(protocol: TransportProtocol)
    fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray)
    fun onProtocolSend(protocol: TransportProtocol)
    fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error)
    fun onProtocolFailToSend(protocol: TransportProtocol, error: Error)
    fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error)
}
