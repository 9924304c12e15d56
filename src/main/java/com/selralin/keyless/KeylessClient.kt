/*
 * Runs one BLE command exchange at a time with a keyless device through a CommandProtocol, and
 * acts as that protocol's delegate. connect decodes the token and opens the protocol, but the
 * connected flag is set only when onProtocolOpen calls back. execute works only while connected:
 * it sends a ClientMessage built from the encoded operations, stores it as the pending message,
 * and stores a strategy that reports the result to the delegate. The first reply or error after a
 * send clears the pending message and goes to that strategy; any later ones are dropped.
 */
package com.selralin.keyless

import android.content.Context

class KeylessClient constructor(
    private val log: Logger,
    private val keylessTokenTransformer: TokenTransformer,
    private val deviceCommandTransformer: DeviceCommandTransformer,
    private val deviceToAppMessageTransformer: DeviceToAppMessageTransformer,
    private val commandProtocol: CommandProtocol
) : CommandProtocolDelegate {

    /**
     * With JvmOverloads, Java callers may leave out the logger, and a NoopLogger is then used.
     */
    @JvmOverloads
    constructor(context: Context, log: Logger = NoopLogger()) : this(
        log,
        DefaultKeylessTokenTransformer(),
        ProtobufDeviceCommandTransformer(log),
        ProtobufDeviceToAppMessageTransformer(),
        DefaultCommandProtocol(context, log)
    )

    /**
     * Set only in onProtocolOpen, not in connect, so execute throws NotConnected until the
     * protocol reports that it is open.
     */
    var isConnected = false
        private set
    var delegate: KeylessClientDelegate? = null
    /**
     * Non-null while a send waits for its reply; this guard is what makes only the first reply or
     * error after a send count.
     */
    private var outgoingMessage: ClientMessage? = null
    private var clientMessageStrategy: MessageStrategy? = null

    init {
        commandProtocol.delegate = this
    }

    fun connect(keylessToken: String) {
        // Only the flag is checked, so a second connect made before onProtocolOpen fires is not
        // rejected here.
        if (isConnected) throw DefaultKeylessClientError.AlreadyConnected
        val keylessTokenInfo = keylessTokenTransformer.transform(keylessToken)
        val config = BLeSocketConfiguration(
            keylessTokenInfo.bleServiceUUID,
            NOTIFY_CHAR_UUID,
            WRITE_CHAR_UUID
        )
        commandProtocol.open(config)
    }

    fun execute(operations: Set<Operation>, keylessToken: String) {
        if (!isConnected) {
            throw DefaultKeylessClientError.NotConnected
        }
        val keylessTokenInfo = keylessTokenTransformer.transform(keylessToken)
        // The strategy is replaced before sending, so whatever result arrives next is reported
        // against this set of operations.
        clientMessageStrategy = OperationMessageStrategy(this, operations)
        val data = deviceCommandTransformer.transform(operations)
        outgoingMessage = ClientMessage(data, keylessTokenInfo)
        // Any message still pending is overwritten, and the next reply or error is taken as this
        // call's result.
        commandProtocol.send(outgoingMessage!!)
    }

    fun disconnect() {
        // Cleared first so that onProtocol ignores any reply that arrives during or after close.
        outgoingMessage = null
        isConnected = false
        commandProtocol.close()
    }

    override fun onProtocolOpen(protocol: CommandProtocol) {
        isConnected = true
        delegate?.onClientConnect(this)
    }

    override fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray) {
        // Replies that arrive with nothing pending, such as after disconnect or a second reply to
        // one send, are ignored.
        if (outgoingMessage == null) {
            return
        }
        outgoingMessage = null
        handleDeviceToAppMessage(dataReceived)
    }

    override fun onProtocol(protocol: CommandProtocol, error: Error) {
        if (outgoingMessage == null) {
            return
        }
        outgoingMessage = null
        clientMessageStrategy?.onFailure(error)
    }

    override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) {
        isConnected = false
        // Because the pending message is dropped, the strategy for the in-flight operations gets
        // no callback; the delegate learns of the loss only through
        // onClientDisconnectedUnexpectedly.
        outgoingMessage = null
        delegate?.onClientDisconnectedUnexpectedly(this, error)
    }

    private fun handleDeviceToAppMessage(dataReceived: ByteArray) {
        var message: DeviceToAppMessage
        try {
            message = deviceToAppMessageTransformer.transform(dataReceived)
        } catch (e: Exception) {
            // A reply that cannot be decoded is reported as CommandFailedError instead of the
            // exception reaching the protocol's caller.
            clientMessageStrategy?.onFailure(DefaultKeylessClientError.CommandFailedError)
            return
        }
        if (message.success) {
            clientMessageStrategy?.onSuccess()
        } else {
            clientMessageStrategy?.onFailure(message.error)
        }
    }

    sealed class DefaultKeylessClientError : Error() {
        object NotConnected : DefaultKeylessClientError()
        object AlreadyConnected : DefaultKeylessClientError()
        object CommandFailedError : DefaultKeylessClientError()
    }

    companion object {
        /**
         * These characteristic UUIDs are fixed; only the service UUID comes from the token.
         */
        private const val NOTIFY_CHAR_UUID = "430F2EA3-C765-4051-9134-A341254CFD00"
        private const val WRITE_CHAR_UUID = "906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C"
    }
}
