/*
 * Drives DefaultTransportProtocol by hand through a fake socket and executor: each test calls the
 * protocol's socket callbacks directly, feeds raw device frames with receive and reads what the
 * protocol wrote with drain. Scheduled work is only captured, so a test decides when timed steps
 * run. Delegate callbacks land in events in order, and assertions compare that list whole. The
 * frames checked here start with 0x02, carry a type byte and a length before the body, and end
 * with a two-byte running sum and 0x03.
 */
package com.selralin.keyless

import com.selralin.keyless.DefaultTransportProtocol.DefaultTransportProtocolError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DefaultTransportProtocolTest {
    /**
     * Each chunk the protocol passes to sendData, in order; drain flattens and empties it.
     */
    private val sent = mutableListOf<ByteArray>()
    /**
     * Tasks given to after are kept, not run, and the delay is ignored, so a test runs them with
     * removeAt(0)() in the order they were scheduled.
     */
    private val scheduled = mutableListOf<() -> Unit>()
    /**
     * Delegate calls in arrival order: strings for open and sent, byte lists for received data,
     * the error itself for failures and a pair with "closed" for unexpected closes, so one
     * assertEquals checks both kind and order.
     */
    private val events = mutableListOf<Any>()
    private var socketClosed = false
    private val socket = object : Socket {
        override lateinit var delegate: SocketDelegate
        // A var so a test can set it to null; 8 bytes makes a long frame span many chunks.
        override var mtu: Int? = 8
        override fun open(configuration: BLeSocketConfiguration) = Unit
        override fun close() { socketClosed = true }
        override fun sendData(data: ByteArray) { sent += data }
    }
    private val protocol = DefaultTransportProtocol(NoopLogger(), object : AsyncExecuter {
        override fun after(seconds: Int, execute: () -> Unit) { scheduled += execute }
    }, socket)

    init {
        protocol.delegate = object : TransportProtocolDelegate {
            override fun onProtocolOpen(protocol: TransportProtocol) { events += "open" }
            override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) { events.add(dataReceived.toList()) }
            override fun onProtocolSend(protocol: TransportProtocol) { events += "sent" }
            override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) { events += error }
            override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) { events += error }
            override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) { events += "closed" to error }
        }
    }

    /**
     * Ints above 0x7f wrap to negative bytes (0x81 becomes -127), so frames can be written byte
     * for byte as they travel.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()
    private fun receive(vararg values: Int) = protocol.onSocketReceive(socket, bytes(*values))

    /** Sends every pending chunk, as the socket's onSocketSend does, and returns what went out. */
    private fun drain(): List<Byte> {
        // The send test shows that the first chunk leaves during send and each onSocketSend
        // releases one more; 50 calls cover a 300-byte body framed to 307 bytes, which needs 39
        // chunks of 8.
        repeat(50) { protocol.onSocketSend(socket) }
        return sent.flatMap { it.toList() }.also { sent.clear() }
    }

    /**
     * Leaves the protocol open with nothing queued and no events: the first frame received is
     * answered with a 10-byte frame that drain discards, and the second raises the open. Scheduled
     * tasks are left unrun.
     */
    private fun connect() {
        protocol.open(BLeSocketConfiguration("s", "n", "w"))
        protocol.onSocketOpen(socket)
        receive(0x02, 0x01, 0x00, 0x03, 0x08, 0x03)
        receive(0x02, 0x02, 0x00, 0x04, 0x0a, 0x03)
        drain()
        events.clear()
    }

    @Test
    fun handshakeSyncsUntilTheDeviceAsksAndOpensOnItsAck() {
        protocol.open(BLeSocketConfiguration("s", "n", "w"))
        protocol.onSocketOpen(socket)
        // Once the first scheduled task has run, two 0x55 bytes have gone out; the protocol keeps
        // syncing until a frame arrives.
        scheduled.removeAt(0)()
        assertEquals(listOf(0x55, 0x55), drain().map { it.toInt() })
        receive(0x02, 0x01, 0x00, 0x03, 0x08, 0x03)
        // Worked sum: a adds each byte mod 256 and b adds each a mod 256, so 02 81 04 5f 10 01 00
        // gives a = 0xf7 and b = 0xd6.
        assertEquals(bytes(0x02, 0x81, 0x04, 0x5f, 0x10, 0x01, 0x00, 0xf7, 0xd6, 0x03).toList(), drain())
        scheduled.removeAt(0)()
        // Once the device's first frame has arrived, the next scheduled task sends nothing.
        assertEquals(emptyList<Byte>(), drain())
        receive(0x02, 0x02, 0x00, 0x04, 0x0a, 0x03)
        // Only the second frame opens the protocol; the first alone raised no event.
        assertEquals(listOf<Any>("open"), events)
        // Once connected, a heartbeat is confirmed again.
        receive(0x02, 0x01, 0x00, 0x03, 0x08, 0x03)
        assertEquals(10, drain().size)
    }

    @Test
    fun unexpectedHandshakeDataClosesTheConnection() {
        protocol.open(BLeSocketConfiguration("s", "n", "w"))
        protocol.onSocketOpen(socket)
        // The frame that opens a connection arrives before the one that should precede it, which
        // the protocol treats as a handshake error: it closes the socket and reports through
        // onProtocolClosedUnexpectedly.
        receive(0x02, 0x02, 0x00, 0x04, 0x0a, 0x03)
        assertEquals(listOf("closed" to DefaultTransportProtocolError.InvalidHandshakeError), events)
        assertTrue(socketClosed)
        // connect clears events, so the next assertion sees only what the bad frame causes.
        connect()
        // The first handshake frame with its second sum byte 0x09 instead of 0x08 (02 01 00 gives
        // a = 3, b = 8) closes an open connection too.
        receive(0x02, 0x01, 0x00, 0x03, 0x09, 0x03)
        assertEquals(listOf("closed" to DefaultTransportProtocolError.InvalidHandshakeError), events)
    }

    @Test
    fun sendFramesTheBodyInMtuSizedChunksAndReportsTheDevicesAck() {
        connect()
        // Bytes 0 to 299 wrapped to Byte; the length 300 = 0x012c is written low byte first, as 2c
        // 01.
        protocol.send(ByteArray(300) { it.toByte() })
        protocol.onSocketSend(socket)
        // send already put out the first 8-byte chunk, so one onSocketSend adds just one more.
        assertEquals(listOf(8, 8), sent.map { it.size })
        val frame = drain()
        assertEquals(bytes(0x02, 0x88, 0x2c, 0x01).toList(), frame.take(4))
        assertEquals((0 until 300).map { it.toByte() }, frame.subList(4, 304))
        var a = 0
        var b = 0
        // The same running sum the protocol uses, over header and body together.
        frame.take(304).forEach { a = (a + it) and 0xff; b = (b + a) and 0xff }
        assertEquals(listOf(a.toByte(), b.toByte(), 0x03.toByte()), frame.drop(304))
        // Device replies of type 0x22 whose first body byte is 1 report sent, and 0 reports
        // BinaryDataAckFailed; both carry valid sums (02 22 04 01 00 00 00 gives 29 f2).
        receive(0x02, 0x22, 0x04, 0x01, 0, 0, 0, 0x29, 0xf2, 0x03)
        receive(0x02, 0x22, 0x04, 0x00, 0, 0, 0, 0x28, 0xee, 0x03)
        assertEquals(listOf<Any>("sent", DefaultTransportProtocolError.BinaryDataAckFailed), events)
        // With no MTU the protocol refuses to send and reports SocketNotConnected as a failure.
        socket.mtu = null
        protocol.send(bytes(1))
        assertEquals(listOf<Any>("sent", DefaultTransportProtocolError.BinaryDataAckFailed, DefaultTransportProtocolError.SocketNotConnected), events)
    }

    @Test
    fun aHeartbeatDuringAMultiChunkSendIsConfirmedAfterIt() {
        connect()
        // 20 bytes frame to 27, more than one 8-byte chunk, so the send is still in progress when
        // the device's frame arrives.
        protocol.send(ByteArray(20))
        receive(0x02, 0x01, 0x00, 0x03, 0x08, 0x03)
        val sentBytes = drain()
        // The 10-byte confirmation goes out whole after the data frame, not between its chunks.
        assertEquals(27 + 10, sentBytes.size)
        assertEquals(bytes(0x02, 0x81).toList(), sentBytes.subList(27, 29))
    }

    @Test
    fun receivedAppDataIsReassembledAndChecked() {
        connect()
        // A 0x24 frame with a 3-byte body split across two reads; the parts are joined before the
        // sum is checked.
        receive(0x02, 0x24, 0x03, 0x00, 0x0a, 0x0b, 0x0c)
        receive(0x4a, 0x35, 0x03)
        // The same frame with sum byte 0x36 instead of 0x35 is reported as malformed, and no data
        // is delivered.
        receive(0x02, 0x24, 0x03, 0x00, 0x0a, 0x0b, 0x0c, 0x4a, 0x36, 0x03)
        // Data past the expected length is dropped with its message, and the next one reads again.
        receive(0x02, 0x24, 0x03, 0x00, 0x0a, 0x0b, 0x0c, 0x4a, 0x35, 0x03, 0x02)
        receive(0x02, 0x24, 0x03, 0x00, 0x0a, 0x0b, 0x0c, 0x4a, 0x35, 0x03)
        val malformed = DefaultTransportProtocolError.MalformedDataError
        assertEquals(listOf(bytes(0x0a, 0x0b, 0x0c).toList(), malformed, malformed, bytes(0x0a, 0x0b, 0x0c).toList()), events)
    }
}
