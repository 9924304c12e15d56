/*
 * Checks the message layer above the transport, piece by piece: the token transformer decoding a
 * base64 protobuf token, the command transformer folding operations into one bit field, the reply
 * transformer mapping device status items to error messages, the status table's keys, and
 * KeylessClient turning an unparseable device reply into failed operations. Protobuf messages are
 * built and parsed with the generated CarshareMessaging and CarshareToken classes, so assertions
 * compare decoded fields.
 */
package com.selralin.keyless

import android.util.Base64
import com.google.protobuf.ByteString
import com.selralin.keyless.statusdataerror.OperationErrorType
import com.selralin.keyless.statusdataerror.StatusDataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.CarshareMessaging
import unnamed.CarshareTokenOuterClass.CarshareToken

class KeylessMessagesTest {

    @Test
    fun theTokenNamesTheServiceAndTheReservationKeys() {
        val proto = CarshareToken.newBuilder().setBleServiceUuid("uuid").setReservationPrivateKey("key")
            .setReservationModulusHash(ByteString.copyFrom(byteArrayOf(1))).setTenantModulusHash(ByteString.copyFrom(byteArrayOf(2)))
            .setReservationToken(ByteString.copyFrom(byteArrayOf(3))).setReservationTokenSignature(ByteString.copyFrom(byteArrayOf(4)))
            .build()
        // The token arrives as base64 text of the protobuf bytes, so transform must undo both
        // layers.
        val info = DefaultKeylessTokenTransformer().transform(Base64.encodeToString(proto.toByteArray(), Base64.DEFAULT))
        assertEquals(listOf("uuid", "key"), listOf(info.bleServiceUUID, info.reservationPrivateKey))
        // Each hash, token and signature is one distinct byte, so single() checks both that
        // nothing was added and that no two fields were swapped.
        assertEquals(listOf(1, 2, 3, 4), listOf(info.reservationModulusHash, info.tenantModulusHash, info.reservationToken, info.reservationTokenSignature).map { it.single().toInt() })
    }

    @Test
    fun operationsBecomeOneCommandOfBitFlags() {
        val bytes = ProtobufDeviceCommandTransformer(NoopLogger()).transform(setOf(Operation.CHECK_IN, Operation.UNLOCK_ALL, Operation.IGNITION_ENABLE))
        // Operations combine with or into one command; these three give 1 | 64 | 4 = 69.
        assertEquals(1 or 64 or 4, CarshareMessaging.DeviceCommandMessage.parseFrom(bytes).command)
        val all = ProtobufDeviceCommandTransformer(NoopLogger()).transform(Operation.values().toSet())
        // All operations together give 1023, with bits 0 through 9 all set.
        assertEquals(1023, CarshareMessaging.DeviceCommandMessage.parseFrom(all).command)
    }

    @Test
    fun aFailedResultCarriesTheDevicesStatusMessages() {
        // Serializes a DeviceToAppMessage whose result holds the success flag and one StatusData
        // per (id, value) pair, in order.
        fun result(success: Boolean, vararg status: Pair<Int, Int>) = CarshareMessaging.DeviceToAppMessage.newBuilder().setResult(
            CarshareMessaging.CommandResult.newBuilder().setSuccess(success).addAllStatusData(
                status.map { CarshareMessaging.StatusData.newBuilder().setId(it.first).setValue(it.second).build() })
        ).build().toByteArray()
        val transformer = ProtobufDeviceToAppMessageTransformer()
        // Status items become messages in their order; 3344 gives the no-permission message even
        // with value 9, and 3348 with 9, which has no entry, yields "Unrecognized Error" rather
        // than being dropped.
        val failed = transformer.transform(result(false, 3348 to 2, 3344 to 9, 3348 to 9))
        assertEquals(false, failed.success)
        assertEquals(
            listOf("Lock failed due to: Vehicle Error", "Operations failed due to no permission", "Unrecognized Error"),
            failed.error.errorList.map { it.message }
        )
        val succeeded = transformer.transform(result(true, 3348 to 2))
        // On success the error list stays empty, even though status data is present.
        assertTrue(succeeded.success && succeeded.error.errorList.isEmpty())
    }

    @Test
    fun everyStatusMessageIsFiledUnderItsOwnCodeAndValue() {
        // Each recognized entry for codes 3346 to 3355 and values 1 to 9 must report the code and
        // value it was looked up with; unrecognized pairs are not checked.
        for (code in 3346..3355) for (value in 1..9) {
            val item = StatusDataProvider.getStatusDataItem(code, value)
            if (item.operationType != OperationErrorType.UNRECOGNIZED) assertEquals(listOf(code, value), listOf(item.code, item.value))
        }
        assertEquals(OperationErrorType.END_BOOK_CONDITION, StatusDataProvider.getStatusDataItem(3355, 5).operationType)
    }

    @Test
    fun anUnreadableReplyFailsTheOperations() {
        val failures = mutableListOf<Pair<Set<Operation>, Error>>()
        // Opens at once and answers every send synchronously with two 0xff bytes, which the reply
        // transformer cannot parse.
        val protocol = object : CommandProtocol {
            override var delegate: CommandProtocolDelegate? = null
            override fun open(configuration: BLeSocketConfiguration) { delegate?.onProtocolOpen(this) }
            override fun close() = Unit
            override fun send(message: ClientMessage) { delegate?.onProtocol(this, byteArrayOf(-1, -1)) }
        }
        val tokens = object : TokenTransformer {
            // Takes the token string as the service UUID and leaves every key empty, so no real
            // token is needed.
            override fun transform(token: String) = KeylessTokenInfo(token, "", ByteArray(0), ByteArray(0), ByteArray(0), ByteArray(0))
        }
        val client = KeylessClient(NoopLogger(), tokens, ProtobufDeviceCommandTransformer(NoopLogger()), ProtobufDeviceToAppMessageTransformer(), protocol)
        client.delegate = object : KeylessClientDelegate {
            override fun onClientConnect(client: KeylessClient) = Unit
            override fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error) = Unit
            override fun onClientOperationsSucceed() = Unit
            override fun onClientOperationsFailed(operations: Set<Operation>, error: Error) { failures += operations to error }
        }
        // Both calls run synchronously through the fake protocol, so failures is complete once
        // execute returns.
        client.connect("5B1E0F21-7C3A-4D8E-9F60-2A4B6C8D0E13")
        client.execute(setOf(Operation.LOCATE), "5B1E0F21-7C3A-4D8E-9F60-2A4B6C8D0E13")
        // The failure names exactly the operations sent, with CommandFailedError.
        assertEquals(listOf(setOf(Operation.LOCATE) to KeylessClient.DefaultKeylessClientError.CommandFailedError), failures)
    }
}
