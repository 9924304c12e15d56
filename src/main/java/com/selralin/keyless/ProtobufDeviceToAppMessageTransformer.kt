/*
 * Parses device bytes into a DeviceToAppMessage that carries the success flag and, only on
 * failure, the status items converted by StatusDataProvider.
 */
package com.selralin.keyless

import com.selralin.keyless.statusdataerror.StatusDataError
import com.selralin.keyless.statusdataerror.StatusDataProvider
import com.google.protobuf.InvalidProtocolBufferException

import unnamed.CarshareMessaging

internal class ProtobufDeviceToAppMessageTransformer : DeviceToAppMessageTransformer {
    @Throws(InvalidProtocolBufferException::class)
    override fun transform(data: ByteArray): DeviceToAppMessage {
        // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which reaches the
        // caller.
        val message = CarshareMessaging.DeviceToAppMessage.parseFrom(data)

        // On success, any status data is ignored and the error list is empty.
        val errors = if (!message.result.success) {
            message.result.statusDataList.map {
                StatusDataProvider.getStatusDataItem(it)
            }
        } else {
            emptyList()
        }

        return DeviceToAppMessage(
            message.result.success,
            StatusDataError(errors)
        )
    }
}
