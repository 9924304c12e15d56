package com.selralin.keyless

/**
 * Runs signed commands over a transport: results and failures arrive through the delegate.
 */
interface CommandProtocol {
    fun open(configuration: BLeSocketConfiguration)

    fun close()

    /**
     * In DefaultCommandProtocol, a send made while another command is running is not transmitted.
     */
    fun send(message: ClientMessage)

    var delegate: CommandProtocolDelegate?
}
