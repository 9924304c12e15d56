/*
 * Builds the little-endian byte payloads for car control commands. Each constant maps through
 * toMask to a bit value from Constants, and generateCommand ORs several masks into one int.
 * toByteArray packs an int into four bytes, lowest byte first. InversModule passes the
 * single-command form of these bytes to Tools.generateSafeCommand.
 */
package com.priledor.invers;

import static com.priledor.invers.Constants.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Generates commands
 * Each command maps to a bit mask.
 */
public enum Command {
    CENTRAL_LOCK_OPEN,
    CENTRAL_LOCK_CLOSE,
    IMMOBILIZER_LOCK,
    IMMOBILIZER_UNLOCK,
    LOCK,
    UNLOCK,
    BLE_RESET,
    BOARD_RESET,
    GSM_RESET,
    GPRS_RESET,
    TRIGGER_RELAY;

    /**
     * Combining works because each single-action mask is its own bit. For example,
     * CENTRAL_LOCK_OPEN (2) with IMMOBILIZER_UNLOCK (8) gives 10, the same value as UNLOCK.
     */
    public static byte[] generateCommand(Command... commands) {
        int cmdMask = 0;

        for (Command command: commands) {
            cmdMask |= command.toMask();
        }
        return toByteArray(cmdMask);
    }

    /**
     * Example: 10 becomes {0x0A, 0x00, 0x00, 0x00}, the byte order that Tools.generateSafeCommand
     * pads and signs.
     */
    public static byte[] toByteArray(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // the initial order is always BIG_ENDIAN.
        b.putInt(value);

        return b.array();
    }

    public int toMask() {
        // Every constant has a branch below, so -1 comes back only for a constant added without
        // one, and -1 would set every bit of a combined mask.
        int cmdMask = -1;
        if(this == CENTRAL_LOCK_CLOSE) {
            cmdMask = CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE;
        } else if(this == LOCK) {
            cmdMask = CAR_CONTROL_CMD_MASK_LOCK;
        } else if(this == UNLOCK) {
            cmdMask = CAR_CONTROL_CMD_MASK_UNLOCK;
        } else if(this == CENTRAL_LOCK_OPEN) {
            cmdMask = CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN;
        } else if(this == IMMOBILIZER_LOCK) {
            cmdMask = CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK;
        } else if(this == IMMOBILIZER_UNLOCK) {
            cmdMask = CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK;
        } else if(this == BLE_RESET) {
            cmdMask = CAR_CONTROL_CMD_MASK_BLE_RESET;
        } else if(this == BOARD_RESET) {
            cmdMask = CAR_CONTROL_CMD_MASK_BOARD_RESET;
        } else if(this == GPRS_RESET) {
            cmdMask = CAR_CONTROL_CMD_MASK_GPRS_RESET;
        } else if(this == GSM_RESET) {
            cmdMask = CAR_CONTROL_CMD_MASK_GSM_RESET;
        } else if(this == TRIGGER_RELAY) {
            cmdMask = CAR_CONTROL_CMD_MASK_TRIGGER_RELAY;
        }

        return cmdMask;
    }

    public byte[] toByteArray() {
        return toByteArray(this.toMask());
    }
}
