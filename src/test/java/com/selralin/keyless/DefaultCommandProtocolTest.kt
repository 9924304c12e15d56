/*
 * Drives DefaultCommandProtocol directly through its transport callbacks, with a transport that
 * records each frame sent and a signer that records what it signs and returns 256 bytes of 5.
 * Tests feed replies through onProtocolReceive and confirm sends through onProtocolSend, then
 * compare the frames sent with the results reaching the delegate.
 */
package com.selralin.keyless

import com.selralin.keyless.DefaultCommandProtocol.DefaultCommandProtocolError
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.util.zip.CRC32

class DefaultCommandProtocolTest {
    private val sent = mutableListOf<List<Byte>>()
    private val signed = mutableListOf<List<Byte>>()
    private val results = mutableListOf<Any>()
    private val transport = object : TransportProtocol {
        override var delegate: TransportProtocolDelegate? = null
        override fun open(configuration: BLeSocketConfiguration) = Unit
        override fun close() = Unit
        override fun send(data: ByteArray) { sent += data.toList() }
    }
    /**
     * A var, so one test can swap in DefaultChallengeSigner.
     */
    private var signing: (ByteArray, String) -> ByteArray = { data, _ -> signed += data.toList(); ByteArray(256) { 5 } }
    private val protocol = DefaultCommandProtocol(NoopLogger(), object : ChallengeSigner {
        override fun sign(data: ByteArray, privateKey: String) = signing(data, privateKey)
    }, transport)
    private val token = KeylessTokenInfo(
        "service", "key", ByteArray(32) { 7 }, ByteArray(32) { 9 }, "token".toByteArray(), ByteArray(256) { 3 }
    )
    private val command = byteArrayOf(8, 33)
    private val randomBytes = ByteArray(32) { it.toByte() }
    /**
     * Three header bytes, then 32 random bytes, 35 in all.
     */
    private val challenge = byteArrayOf(1, 1, 0) + randomBytes

    init {
        protocol.delegate = object : CommandProtocolDelegate {
            override fun onProtocolOpen(protocol: CommandProtocol) = Unit
            override fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray) { results.add(dataReceived.toList()) }
            override fun onProtocol(protocol: CommandProtocol, error: Error) { results += error }
            override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) { results += error }
        }
    }

    private fun receive(data: ByteArray) = protocol.onProtocolReceive(transport, data)

    /**
     * Big-endian, as ByteBuffer writes by default, unlike the little-endian size fields.
     */
    private fun crc(data: ByteArray) = ByteBuffer.allocate(4).putInt(CRC32().apply { update(data) }.value.toInt()).array()

    private fun sendAndAnswerChallenge() {
        protocol.send(ClientMessage(command, token))
        receive(challenge)
        protocol.onProtocolSend(transport)
        receive(challenge)
    }

    @Test
    fun aCommandIsSignedOverTheChallengeAndItsResultHandedOn() {
        sendAndAnswerChallenge()
        // The signature covers the command followed by the challenge's 32 bytes after its header.
        assertEquals(listOf((command + randomBytes).toList()), signed)
        val signature = ByteArray(256) { 5 }
        // The frame is 0x80, then two blocks in CommandSignaturePayload.bytes order, each followed
        // by its data: first the reservation token with its stored signature, then the command
        // with the signature made here. Sizes are little-endian, 5 for the token and 2 for the
        // command; each CRC covers signature plus data, and each block carries four bytes of a
        // 32-byte hash.
        val expected = byteArrayOf(-128) +
                byteArrayOf(1, 0) + ByteArray(4) { 9 } + token.reservationTokenSignature + byteArrayOf(5, 0) +
                crc(token.reservationTokenSignature + token.reservationToken) + token.reservationToken +
                byteArrayOf(1, 0) + ByteArray(4) { 7 } + signature + byteArrayOf(2, 0) + crc(signature + command) + command
        // Before the signed frame, sending opened with the three-byte frame [0, 1, 0].
        assertEquals(listOf(listOf<Byte>(0, 1, 0), expected.toList()), sent)
        // 0x81 with status 0 acknowledges; the acks and their confirmation produce no result.
        receive(byteArrayOf(-127, 0))
        protocol.onProtocolSend(transport)
        receive(byteArrayOf(-127, 0))
        // The reply after the acks is the only thing handed to onProtocol.
        receive(byteArrayOf(42))
        assertEquals(listOf<Any>(listOf<Byte>(42)), results)
    }

    @Test
    fun aRejectedAckOrAMalformedReplyFailsTheCommand() {
        sendAndAnswerChallenge()
        protocol.onProtocolSend(transport)
        // A non-zero ack status fails the command with AckError.
        receive(byteArrayOf(-127, 1))
        // The failed command no longer blocks, so a new send is accepted.
        protocol.send(ClientMessage(command, token))
        protocol.onProtocolSend(transport)
        // One byte short of the 35-byte challenge, this is rejected as MalformedDataError.
        receive(challenge.copyOf(34))
        assertEquals(listOf(DefaultCommandProtocolError.AckError, DefaultCommandProtocolError.MalformedDataError), results)
    }

    @Test
    fun aKeyThatCannotBeReadFailsTheCommand() {
        // The real signer cannot read "key" as a base64 PKCS#8 RSA key and throws; the protocol
        // reports that as MalformedDataError.
        signing = DefaultChallengeSigner()::sign
        protocol.send(ClientMessage(command, token))
        protocol.onProtocolSend(transport)
        receive(challenge)
        assertEquals(listOf<Any>(DefaultCommandProtocolError.MalformedDataError), results)
    }

    @Test
    fun oneCommandRunsAtATime() {
        protocol.send(ClientMessage(command, token))
        // A second send while the first is pending puts nothing on the transport.
        protocol.send(ClientMessage(command, token))
        assertEquals(1, sent.size)
        // A transport send failure is passed on as the result and lets the next command go out.
        protocol.onProtocolFailToSend(transport, SocketError.NotConnected)
        protocol.send(ClientMessage(command, token))
        assertEquals(listOf<Any>(SocketError.NotConnected), results)
        assertEquals(2, sent.size)
    }
}
