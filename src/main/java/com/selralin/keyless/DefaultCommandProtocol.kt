/*
 * Drives one signed command exchange with a BLE device on top of a TransportProtocol, and reports
 * results and errors to a CommandProtocolDelegate. send() stores a single pending OutgoingCommand
 * and sends a request, and the transport callbacks then move its CommandState forward. A send
 * confirmation advances the state, a received challenge is signed and answered with the command
 * payload, and a zero acknowledgement is awaited. The next received bytes go to the delegate as
 * the result. A parse, signing, transport or acknowledgement failure clears the pending command
 * and reports an error, and open() and close() also clear it, so at most one command is in flight.
 */
package com.selralin.keyless

import android.content.Context

class DefaultCommandProtocol(
    private val log: Logger,
    private val challengeSigner: ChallengeSigner,
    private val transportProtocol: TransportProtocol
) : CommandProtocol, TransportProtocolDelegate {

    /**
     * Errors passed to delegate.onProtocol: MalformedDataError when a challenge or acknowledgement
     * cannot be parsed or signing throws, and AckError when the acknowledgement byte is nonzero.
     */
    @Suppress("MemberVisibilityCanPrivate")
    sealed class DefaultCommandProtocolError : Error() {
        object MalformedDataError : DefaultCommandProtocolError()
        object AckError : DefaultCommandProtocolError()
        object CommandFailedError : DefaultCommandProtocolError()
    }

    /**
     * Builds the default signer and a transport created from the given context, both sharing the
     * same logger.
     */
    constructor(
        context: Context,
        log: Logger
    ) : this(log, DefaultChallengeSigner(), DefaultTransportProtocol(context, log))

    /**
     * Receives open notifications, command results and errors; when it is null, outcomes are
     * dropped but the state still advances.
     */
    override var delegate: CommandProtocolDelegate? = null

    init {
        // Registers as the transport's delegate so that every transport callback below reaches
        // this object.
        transportProtocol.delegate = this
    }

    /**
     * Drops any pending command and opens the BLE connection through the transport protocol.
     */
    override fun open(configuration: BLeSocketConfiguration) {
        outgoingCommand = null
        transportProtocol.open(configuration)
    }

    /**
     * Drops any pending command and closes the BLE connection.
     */
    override fun close() {
        outgoingCommand = null
        transportProtocol.close()
    }

    /**
     * Requests to send the message to the device; ignored while another command is in progress.
     */
    override fun send(message: ClientMessage) {
        log.d("#send")
        // A second send while a command is pending is dropped, and the delegate gets no error.
        if (outgoingCommand != null) return
        outgoingCommand = OutgoingCommand(
            message.deviceCommandMessage,
            message.keylessTokenInfo,
            CommandState.REQUESTING_TO_SEND
        )
        // Only a request goes out here; the command itself is sent after the device replies with a
        // challenge.
        transportProtocol.send(AppToDeviceMessageRequest().bytes)
    }

    override fun onProtocolOpen(protocol: TransportProtocol) {
        log.d("#onProtocolOpen")
        delegate?.onProtocolOpen(this)
    }

    override fun onProtocolSend(protocol: TransportProtocol) {
        // Each successful transport send advances the pending command by one state:
        // REQUESTING_TO_SEND becomes AWAITING_CHALLENGE after the request, and ISSUING_COMMAND
        // becomes AWAITING_CHALLENGE_ACK after the command payload.
        outgoingCommand?.let { outgoingCommandToSend ->
            log.d("#onProtocolSend")
            this.outgoingCommand?.apply { state = outgoingCommandToSend.state.updateState() }
        }
    }

    override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) {
        log.d("#onProtocolFailToSend $error")
        // A send failure is reported only while a command is pending; otherwise it is ignored.
        outgoingCommand?.apply {
            outgoingCommand = null
            delegate?.onProtocol(this@DefaultCommandProtocol, error)
        }
    }

    override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) {
        outgoingCommand?.let { outgoingCommandToSend ->
            when (outgoingCommandToSend.state) {
                // Data that arrives in IDLE, REQUESTING_TO_SEND or ISSUING_COMMAND is logged and
                // discarded, and the command stays pending in that state.
                CommandState.IDLE -> {
                    log.d("#onProtocolReceive CommandState.IDLE")
                }
                CommandState.REQUESTING_TO_SEND -> {
                    log.d("#onProtocolReceive CommandState.REQUESTING_TO_SEND")
                }
                CommandState.AWAITING_CHALLENGE -> {
                    log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE")
                    // Parsing the challenge.
                    val deviceChallenge: IncomingChallenge = try {
                        IncomingChallenge(dataReceived)
                    } catch (e: IllegalArgumentException) {
                        outgoingCommand = null
                        delegate?.onProtocol(
                            this@DefaultCommandProtocol, DefaultCommandProtocolError.MalformedDataError
                        )
                        return
                    }

                    // Signing the challenge.
                    val signature: ByteArray = try {
                        // The signed bytes are the command message followed by the challenge's
                        // random bytes. Any exception from signing ends the command with
                        // MalformedDataError.
                        challengeSigner.sign(
                            outgoingCommandToSend.deviceCommandMessage + deviceChallenge.randomBytes,
                            outgoingCommandToSend.keylessTokenInfo.reservationPrivateKey
                        )
                    } catch (e: Exception) {
                        outgoingCommand = null
                        delegate?.onProtocol(
                            this@DefaultCommandProtocol, DefaultCommandProtocolError.MalformedDataError
                        )
                        return
                    }

                    // Preparing the command.
                    val deviceCommandPayload =
                            DeviceCommandPayload.buildDeviceCommandPayload(
                                    outgoingCommandToSend.keylessTokenInfo,
                                    outgoingCommandToSend.deviceCommandMessage,
                                    signature
                            )

                    // Sending the command.
                    outgoingCommand?.apply { state = outgoingCommandToSend.state.updateState() }
                    // The state was moved to ISSUING_COMMAND just before this send, so the send
                    // confirmation in onProtocolSend moves it on to AWAITING_CHALLENGE_ACK.
                    transportProtocol.send(
                        AppToDeviceMessage(DeviceCommandPayload.MESSAGE_TYPE, deviceCommandPayload.bytes).bytes
                    )
                }
                CommandState.ISSUING_COMMAND -> {
                    log.d("#onProtocolReceive CommandState.ISSUING_COMMAND")
                }
                CommandState.AWAITING_CHALLENGE_ACK -> {
                    log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE_ACK")
                    val challengeAck: IncomingChallengeAck = try {
                        IncomingChallengeAck(dataReceived)
                    } catch (e: IllegalArgumentException) {
                        outgoingCommand = null
                        delegate?.onProtocol(
                            this@DefaultCommandProtocol, DefaultCommandProtocolError.MalformedDataError
                        )
                        return
                    }

                    // An acknowledgement byte of 0 counts as success and moves the command to
                    // AWAITING_COMMAND_RESULT without sending anything; any other value ends the
                    // command with AckError.
                    if (challengeAck.ackValue != 0.toByte()) {
                        outgoingCommand = null
                        delegate?.onProtocol(this@DefaultCommandProtocol, DefaultCommandProtocolError.AckError)
                    } else {
                        outgoingCommand?.apply { state = outgoingCommandToSend.state.updateState() }
                    }
                }
                CommandState.AWAITING_COMMAND_RESULT -> {
                    log.d("#onProtocolReceive CommandState.AWAITING_COMMAND_RESULT")
                    // The whole received packet is passed on unparsed as the result. The command
                    // is cleared first, so the delegate can call send again from inside this
                    // callback.
                    outgoingCommand = null
                    delegate?.onProtocol(this, dataReceived)
                }
            }
        }
    }

    override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) {
        log.d("#onProtocolFailToReceive $error")
        // As with send failures, a receive error is forwarded only when a command is pending.
        outgoingCommand?.apply {
            outgoingCommand = null
            delegate?.onProtocol(this@DefaultCommandProtocol, error)
        }
    }

    override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) {
        // An unexpected close is always forwarded to the delegate, even when no command is
        // pending.
        outgoingCommand = null
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }

    /**
     * Non-null exactly while a command exchange runs; it is cleared on the result, on any error,
     * and on open, close and an unexpected close.
     */
    private var outgoingCommand: OutgoingCommand? = null

    /**
     * Holds the command bytes, the token info whose reservation private key signs the challenge,
     * and the current step of the exchange.
     */
    private data class OutgoingCommand(
        var deviceCommandMessage: ByteArray,
        var keylessTokenInfo: KeylessTokenInfo,
        var state: CommandState = CommandState.IDLE
    )

    /**
     * A fixed cycle of steps in which updateState returns the next one. send starts each command
     * at REQUESTING_TO_SEND, and a finished command is cleared rather than advanced back to IDLE.
     */
    private enum class CommandState {
        IDLE {
            override fun updateState(): CommandState = REQUESTING_TO_SEND
        },
        REQUESTING_TO_SEND {
            override fun updateState(): CommandState = AWAITING_CHALLENGE
        },
        AWAITING_CHALLENGE {
            override fun updateState(): CommandState = ISSUING_COMMAND
        },
        ISSUING_COMMAND {
            override fun updateState(): CommandState = AWAITING_CHALLENGE_ACK
        },
        AWAITING_CHALLENGE_ACK {
            override fun updateState(): CommandState = AWAITING_COMMAND_RESULT
        },
        AWAITING_COMMAND_RESULT {
            override fun updateState(): CommandState = IDLE
        };

        abstract fun updateState(): CommandState
    }
}
