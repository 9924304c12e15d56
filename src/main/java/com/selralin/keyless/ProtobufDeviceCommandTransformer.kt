/*
 * Serializes a set of operations into one protobuf device command: each operation maps to a
 * command enum, and the enum numbers are OR-ed into a single command field.
 */
package com.selralin.keyless

import unnamed.CarshareMessaging

internal class ProtobufDeviceCommandTransformer(
    private val log: Logger
) : DeviceCommandTransformer {

    override fun transform(operations: Set<Operation>): ByteArray {
        val builder = CarshareMessaging.DeviceCommandMessage.newBuilder()

        // The fold starts at 0, so an empty set sends command 0. If two commands had numbers 1 and
        // 4, the field would be 1 or 4 = 5.
        val command = operations
            .map(::map)
            .fold(0) { result, value -> result or value.number }

        return builder
            .setCommand(command)
            .build()
            .toByteArray()
    }

    /**
     * The when has no else branch, so adding an Operation value fails to compile until it is
     * mapped here.
     */
    private fun map(operation: Operation): CarshareMessaging.DeviceCommandMessage.Command {
        return when (operation) {
            Operation.CHECK_IN -> CarshareMessaging.DeviceCommandMessage.Command.CHECKIN
            Operation.CHECK_OUT -> CarshareMessaging.DeviceCommandMessage.Command.CHECKOUT
            Operation.IGNITION_ENABLE -> CarshareMessaging.DeviceCommandMessage.Command.MOBILIZE
            Operation.IGNITION_INHIBIT -> CarshareMessaging.DeviceCommandMessage.Command.IMMOBILIZE
            Operation.LOCATE -> CarshareMessaging.DeviceCommandMessage.Command.LOCATE
            Operation.LOCK -> CarshareMessaging.DeviceCommandMessage.Command.LOCK
            Operation.UNLOCK_ALL -> CarshareMessaging.DeviceCommandMessage.Command.UNLOCK_ALL
            Operation.UNLOCK_DRIVER -> CarshareMessaging.DeviceCommandMessage.Command.UNLOCK_DRIVER
            Operation.OPEN_TRUNK -> CarshareMessaging.DeviceCommandMessage.Command.OPEN_TRUNK
            Operation.CLOSE_TRUNK -> CarshareMessaging.DeviceCommandMessage.Command.CLOSE_TRUNK
        }
    }
}
