/*
 * Transport layer contract whose events go to a nullable delegate.
 */
package com.selralin.keyless

interface TransportProtocol {
    fun close()

    fun open(configuration: BLeSocketConfiguration)

    fun send(data: ByteArray)

    var delegate: TransportProtocolDelegate?
}
