/*
 * Frames, chunks and reassembles messages exchanged with a device over a Socket, and drives a
 * connection state machine. open moves from IDLE to CONNECTING; once the socket opens, sync
 * messages repeat until a received handshake request moves the state to HANDSHAKING, and an exact
 * acknowledgement then moves it to CONNECTED and notifies the delegate. Outgoing messages are
 * serialized by the AddonMessage family, split into MTU-sized chunks and sent one chunk per
 * onSocketSend callback, while later messages wait in a queue. Incoming bytes accumulate until the
 * length implied by the first packet is reached, and the whole frame is then routed according to
 * the current state.
 */
package com.selralin.keyless

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.min

/**
 * A transport protocol for the GO Watch device
 * @param log the logger to use to show internal diagnostics + debugging messages
 * @param executer the asynchronous executer to execute certain functions on the calling thread
 * @param socket the socket to use to send/receive data
 */
internal class DefaultTransportProtocol(
    private val log: Logger,
    private val executer: AsyncExecuter,
    private val socket: Socket
) : TransportProtocol, SocketDelegate {
    /**
     * A transport protocol for the GO Watch device with a BLE Socket
     * @param context The Android context
     * @param log the logger to use to show internal diagnostics + debugging messages
     */
    constructor(context: Context, log: Logger) : this(
        log,
        MainExecuter(Handler(Looper.getMainLooper())),
        BluetoothLeSocket(context, log)
    )

    init {
        // Registering here routes every socket callback (open, receive, send and failures) to this
        // instance's SocketDelegate methods.
        socket.delegate = this
    }

    override var delegate: TransportProtocolDelegate? = null

    /**
     * Only IDLE accepts open, the handling of a received frame is chosen by this state, and
     * failures outside CONNECTED close the connection.
     */
    private var connectionState: ConnectionState = ConnectionState.IDLE
    /**
     * Partly received frame, or null when no frame is in progress; while it is set, later packets
     * are appended to it rather than classified.
     */
    private var incoming: Incoming? = null
    /**
     * The one message being sent and the index of its next unsent byte; null when nothing is in
     * flight.
     */
    private var outgoing: Outgoing? = null
    /**
     * Messages queued while outgoing is busy, sent in FIFO order by handleSent.
     */
    private val waiting = ArrayDeque<TransportMessage>()

    override fun open(configuration: BLeSocketConfiguration) {
        // A repeated open while connecting or connected is ignored.
        if (connectionState != ConnectionState.IDLE) {
            return
        }
        connectionState = ConnectionState.CONNECTING
        socket.open(configuration)
    }

    override fun close() {
        // Clears every buffer and the queue so a later open starts fresh; unlike
        // closeUnexpectedly, the delegate is not notified.
        incoming = null
        outgoing = null
        waiting.clear()
        connectionState = ConnectionState.IDLE
        socket.close()
    }

    override fun send(data: ByteArray) {
        sendTransportMessage(ExtendedAppDataMessage(data))
    }

    private fun sendTransportMessage(transportMessage: TransportMessage) {
        // Only one outgoing message is tracked, so a new send waits while another message's
        // chunks are not all sent yet.
        if (outgoing != null) {
            waiting.addLast(transportMessage)
            return
        }
        // Starts at byte 0, then calls onSocketSend directly to push the first chunk; the socket's
        // send callbacks push the rest.
        outgoing = Outgoing(transportMessage.messageData, 0)
        onSocketSend(socket)
    }

    companion object {
        /**
         * Received 6-byte frames are compared whole against these, whereas isHandshakeRequest and
         * isThirdPartyDataAck check only the size and the second byte.
         */
        private val HANDSHAKE_REQUEST = intArrayOf(0x02, 0x01, 0x00, 0x03, 0x08, 0x03).toByteArray()
        private val THIRD_PARTY_DATA_ACK = intArrayOf(0x02, 0x02, 0x00, 0x04, 0x0a, 0x03).toByteArray()
    }

    /**
     * Resets the same state as close, then reports the error to the delegate; used for protocol
     * violations and for socket failures.
     */
    private fun closeUnexpectedly(error: Error) {
        connectionState = ConnectionState.IDLE
        incoming = null
        outgoing = null
        waiting.clear()
        socket.close()
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }

    override fun onSocketOpen(socket: Socket) {
        // An open callback is ignored unless open requested it.
        if (connectionState != ConnectionState.CONNECTING) return
        connectionState = ConnectionState.SYNCING
        sendSyncMessage()
    }

    private fun sendSyncMessage() {
        // Keeps re-sending a SyncMessage through executer.after(1) until a reply moves the state
        // out of SYNCING, which ends the loop.
        if (connectionState == ConnectionState.SYNCING) {
            sendTransportMessage(SyncMessage())
            executer.after(1) { sendSyncMessage() }
        }
    }

    override fun onSocketReceive(socket: Socket, dataReceived: ByteArray) {
        mapIncomingData(dataReceived)
        // If the packet was not recognised, incoming stays null and nothing further happens.
        incoming?.let {
            // Past the expected length, the message is dropped and reported as malformed.
            if (it.data.size > it.dataLength) {
                incoming = null
                delegate?.onProtocolFailToReceive(this, DefaultTransportProtocolError.MalformedDataError)
            } else if (it.data.size == it.dataLength) {
                incoming = null
                handleReceivedData(it.data)
            }
        }
    }

    private fun mapIncomingData(dataReceived: ByteArray) {
        if (incoming != null) {
            // A frame already in progress takes the whole packet, with no check of its type byte.
            incoming = Incoming(incoming!!.data + dataReceived,
                incoming!!.dataLength
            )
        } else if (isIncomingExtendedAppDataMessage(dataReceived)) {
            // If data is at least 7 bytes, non of the message types are less than 7, and second byte is 0x24
            val messageLength =  ((dataReceived[3].toInt() and 0xff) shl 8) + (dataReceived[2].toInt() and 0xff) + 7
            // The body length is little-endian in bytes 2 and 3, and adding 7 covers the start
            // byte, type, two length bytes, two checksum bytes and end byte. For example, 0x05 and
            // 0x00 give 5 + 7 = 12 expected bytes.
            incoming = Incoming(dataReceived, messageLength)
        } else if (isHandshakeRequest(dataReceived) || isThirdPartyDataAck(dataReceived)) {
            // Handshake requests and acknowledgements arrive as complete single 6-byte packets.
            incoming = Incoming(dataReceived, 6)
        } else if (isBinaryDataResponse(dataReceived)) {
            incoming = Incoming(dataReceived, BinaryDataResponse.DATA_SIZE)
        } else {
            // Unrecognised packets are logged and dropped without notifying the delegate.
            log.e("Unknown incoming data")
        }
    }

    private fun isThirdPartyDataAck(dataReceived: ByteArray): Boolean {
        return dataReceived.size == 6 && dataReceived[1] == 0x02.toByte()
    }

    private fun isHandshakeRequest(dataReceived: ByteArray): Boolean {
        return dataReceived.size == 6 && dataReceived[1] == 0x01.toByte()
    }

    private fun isIncomingExtendedAppDataMessage(dataReceived: ByteArray): Boolean {
        return dataReceived.size >= 7 && dataReceived[1] == 0x24.toByte()
    }

    private fun isBinaryDataResponse(dataReceived: ByteArray): Boolean {
        return dataReceived.size == BinaryDataResponse.DATA_SIZE && dataReceived[1] == BinaryDataResponse.MESSAGE_TYPE
    }

    private fun handleReceivedData(data: ByteArray) {
        // A frame arriving in IDLE or CONNECTING is discarded.
        when (connectionState) {
            ConnectionState.SYNCING -> handleDataOnConnectionSync(data)
            ConnectionState.HANDSHAKING -> handleDataOnConnectionHandshake(data)
            ConnectionState.CONNECTED -> handleDataOnConnected(data)
            else -> {}
        }
    }

    private fun handleDataOnConnected(data: ByteArray) {
        if (isHandshakeRequest(data)) {
            // Respond to a heartbeat if the data matches the HANDSHAKE_REQUEST
            if (data.contentEquals(HANDSHAKE_REQUEST)) {
                sendTransportMessage(HandshakeConfirmationMessage())
            } else {
                closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
            }
        } else if (isThirdPartyDataAck(data)) {
            // A matching acknowledgement needs no action; a mismatching one ends the connection.
            if (!data.contentEquals(THIRD_PARTY_DATA_ACK)) {
                closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
            }
        } else {
            val isBinaryAckSuccess = BinaryDataResponse(data).isTransmissionSuccess
            // A null result means the data is not a binary data response, so it is parsed as an
            // incoming app data frame, and any validation failure becomes MalformedDataError.
            if (isBinaryAckSuccess == null) {
                try {
                    val incomingMessage = IncomingExtendedAppDataMessage(data)
                    delegate?.onProtocolReceive(this, incomingMessage.body)
                } catch (_: IllegalArgumentException) {
                    delegate?.onProtocolFailToReceive(this, DefaultTransportProtocolError.MalformedDataError)
                }
            } else {
                // true and false map to the delegate's send-success and send-failure callbacks.
                if (isBinaryAckSuccess == false) {
                    delegate?.onProtocolFailToSend(this, DefaultTransportProtocolError.BinaryDataAckFailed)
                } else if (isBinaryAckSuccess == true) {
                    delegate?.onProtocolSend(this)
                }
            }
        }
    }

    private fun handleDataOnConnectionHandshake(data: ByteArray) {
        // Completes opening: only the exact acknowledgement moves to CONNECTED and fires
        // onProtocolOpen.
        if (data.contentEquals(THIRD_PARTY_DATA_ACK)) {
            connectionState = ConnectionState.CONNECTED
            delegate?.onProtocolOpen(this)
        } else {
            closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
        }
    }

    private fun handleDataOnConnectionSync(data: ByteArray) {
        // The first complete frame while syncing must be the handshake request; the reply is
        // queued behind any sync messages still waiting.
        if (data.contentEquals(HANDSHAKE_REQUEST)) {
            connectionState = ConnectionState.HANDSHAKING
            sendTransportMessage(HandshakeConfirmationMessage())
        } else {
            closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
        }
    }

    override fun onSocketClosedUnexpectedly(socket: Socket, error: Error) {
        closeUnexpectedly(error)
    }

    override fun onSocketSend(socket: Socket) {
        outgoing?.let {
            // Chunk size follows the socket's current MTU; a null MTU reports SocketNotConnected
            // and leaves outgoing as it is.
            val mtu = this.socket.mtu
            if (mtu != null) {
                val chunk = chunk(it.data, it.byteIndex, mtu)
                // A null chunk means every byte has been sent, so the message is finished and the
                // queue advances.
                if (chunk == null) {
                    outgoing = null
                    handleSent()
                } else {
                    // The index is advanced before sending, so the next send callback continues
                    // from there.
                    outgoing = Outgoing(it.data, chunk.index)
                    socket.sendData(chunk.data)
                }
            } else {
                delegate?.onProtocolFailToSend(this, DefaultTransportProtocolError.SocketNotConnected)
            }
        }
    }

    private fun handleSent() {
        // The next waiting message, if any, is sent once the last one's chunks are all sent.
        waiting.removeFirstOrNull()?.let { sendTransportMessage(it) }
    }

    override fun onSocketFailToSend(socket: Socket, error: Error) {
        // Before the connection is established, a send failure ends the connection, but once
        // connected only the current message is dropped, and the next waiting one is sent.
        when (connectionState) {
            ConnectionState.CONNECTED -> {
                outgoing = null
                delegate?.onProtocolFailToSend(this, error)
                handleSent()
            }
            else -> closeUnexpectedly(error)
        }
    }

    /**
     * Handled like send failures: when connected, only the partial frame is dropped; otherwise the
     * connection ends.
     */
    override fun onSocketFailToReceive(socket: Socket, error: Error) {
        when (connectionState) {
            ConnectionState.CONNECTED -> {
                incoming = null
                delegate?.onProtocolFailToReceive(this, error)
            }
            else -> closeUnexpectedly(error)
        }
    }

    private fun chunk(data: ByteArray, startingIndex: Int, mtu: Int): Chunk? {
        // For 10 bytes and an MTU of 4, successive calls return ranges 0 to 4, 4 to 8 and 8 to 10,
        // and then a length of 0 gives null.
        val length = min(data.count() - startingIndex, mtu)
        return if (length > 0) {
            val newData = data.copyOfRange(startingIndex, startingIndex + length)
            Chunk(newData, startingIndex + length)
        } else {
            null
        }
    }

    abstract class DefaultTransportProtocolError: Error() {
        /**
         * Reported when the protocol got data that does not match the expected format
         */
        object MalformedDataError : DefaultTransportProtocolError()

        /**
         * Reported when the protocol got handshake data that it did not expect
         */
        object InvalidHandshakeError : DefaultTransportProtocolError()

        object SocketNotConnected: DefaultTransportProtocolError()
        object BinaryDataAckFailed: DefaultTransportProtocolError()
    }

    private data class Chunk(val data: ByteArray, val index: Int)

    private enum class ConnectionState {
        IDLE,
        CONNECTING,
        SYNCING,
        HANDSHAKING,
        CONNECTED
    }

    data class Outgoing(val data: ByteArray, val byteIndex: Int)

    data class Incoming(val data: ByteArray, val dataLength: Int)
}

private interface TransportMessage { val messageData: ByteArray }

private open class AddonMessage(val messageType: Byte, val body: ByteArray, val isExtendedBodyLength: Boolean) : TransportMessage {
    val stx: Byte = 0x02
    val etx: Byte = 0x03
    override val messageData: ByteArray
        get() {
            // Frame layout is start byte, type, body length low byte, optional high byte, body,
            // two checksum bytes over everything before them, and end byte.
            var messageData = byteArrayOf(stx, messageType)
            // Only use the byte at the least significant position
            messageData += (body.size and 0xff).toByte()
            if (isExtendedBodyLength) {
                messageData += ((body.size shr 8) and 0xff).toByte()
            }
            messageData += body
            messageData += checksum(messageData)
            messageData += etx
            return messageData
        }
    /**
     * Two running sums modulo 256, where the second adds up the first; the bytes 1 and 2 give a =
     * 3 and b = 4.
     */
    private fun checksum(bytes: ByteArray): ByteArray {
        var a: Byte = 0
        var b: Byte = 0
        for (byte in bytes) {
            a = ((a + byte) and 0xff).toByte()
            b = ((b + a) and 0xff).toByte()
        }
        return byteArrayOf(a, b)
    }
}

private class SyncMessage : TransportMessage {
    /**
     * A single raw byte with no framing or checksum.
     */
    override val messageData: ByteArray = byteArrayOf(0x55)
}

private class HandshakeConfirmationMessage: AddonMessage(
    messageType = 0x81.toByte(),
    body = DEVICE_ID + FLAGS,
    isExtendedBodyLength = false
) {
    companion object {
        val DEVICE_ID = byteArrayOf(0x5f, 0x10)
        val FLAGS = byteArrayOf(0x01, 0x00)
    }
}

/**
 * The two-byte length lets bodies up to 65535 bytes be encoded.
 */
private class ExtendedAppDataMessage(
    body: ByteArray
): AddonMessage(messageType = 0x88.toByte(), body = body, isExtendedBodyLength = true)

private class IncomingExtendedAppDataMessage(bytes: ByteArray) {
    val body: ByteArray
    init {
        // Each check throws IllegalArgumentException through require, which handleDataOnConnected
        // turns into MalformedDataError.
        require(bytes.size >= 7)
        require(bytes[0] == 0x02.toByte())
        require(bytes[1] == 0x24.toByte())
        require(bytes.last() == 0x03.toByte())
        val bodyLength = ((bytes[3].toInt() and 0xff) shl 8) + (bytes[2].toInt() and 0xff)
        require(bodyLength + 7 == bytes.size)
        // The checksum covers everything before the two checksum bytes and the end byte, matching
        // how AddonMessage builds frames.
        val checksum = checksum(bytes.sliceArray(0 until bytes.size - 3))
        require(bytes.sliceArray(bytes.size - 3 until bytes.size - 1).contentEquals(checksum))
        // The body lies between the four header bytes and the three trailer bytes.
        body = bytes.sliceArray(4 until bytes.size - 3)
    }

    companion object {
        private fun checksum(bytes: ByteArray): ByteArray {
            var a: Byte = 0
            var b: Byte = 0
            for (byte in bytes) {
                a = ((a + byte) and 0xff).toByte()
                b = ((b + a) and 0xff).toByte()
            }
            return byteArrayOf(a, b)
        }
    }
}
