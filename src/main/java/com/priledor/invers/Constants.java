/*
 * Holds the shared protocol constants: Bluetooth LE service and characteristic UUIDs, intent
 * action names for connection and data events, and the bit masks that Command turns into command
 * payloads. makeGattUpdateIntentFilter gathers the eight action names into one filter, so a single
 * receiver can react to each of them.
 */
package com.priledor.invers;

import android.content.IntentFilter;

import java.util.UUID;

/**
 * Constants class
 */
public class Constants {
    public static final UUID UUID_CAR_CONTROL_SERVICE = UUID.fromString("869CEF80-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_AUTHORIZE_PHONE = UUID.fromString("869CEF82-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_COMMAND_PHONE = UUID.fromString("869CEF84-B058-11E4-AB27-00025B03E1F4");

    public static final UUID UUID_CAR_INFORMATION_SERVICE = UUID.fromString("869CEFA0-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_COMMAND_CHALLENGE = UUID.fromString("869CEFA2-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_STATUS_1 = UUID.fromString("869CEFA5-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_DEBUG = UUID.fromString("869CEFB0-B058-11E4-AB27-00025B03E1F4");

    public static final UUID CARD_MONITORING = UUID.fromString("869CEFAA-B058-11E4-AB27-00025B03E1F4");

    /**
     * IntentFilter matches action strings exactly, so any code that sends or receives these
     * intents must use these same values.
     */
    public final static String ACTION_GATT_CONNECTED = "de.ngm.fleetster.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "de.ngm.fleetster.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "de.ngm.fleetster.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_INIT_READY = "de.ngm.fleetster.bluetooth.le.ACTION_INIT_READY";
    public final static String CARD_MONITORING_AVAILABLE = "de.ngm.fleetster.bluetooth.le.CARD_MONITORING_AVAILABLE";
    public final static String ACTION_STATUS_1_AVAILABLE = "de.ngm.fleetster.bluetooth.le.ACTION_STATUS_1_AVAILABLE";
    public final static String ACTION_DEBUG_AVAILABLE = "de.ngm.fleetster.bluetooth.le.ACTION_DEBUG_AVAILABLE";
    public final static String ACTION_INDICATIONS_INITIALIZED = "de.ngm.fleetster.bluetooth.le.ACTION_INDICATIONS_INITIALIZED";

    /**
     * This is the key for an intent extra rather than an action, which is why it is not added to
     * the filter below.
     */
    public final static String EXTRA_DATA = "de.ngm.fleetster.bluetooth.le.EXTRA_DATA";

    /**
     * Each basic mask is a distinct single bit (1, 2, 4, 8, 16, 32, 64, 128, 256), so masks ORed
     * together in Command stay separable.
     */
    public static final int CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE = 1;
    /**
     * This refers to a constant declared further down. The qualified Constants. name makes the
     * forward reference legal, and because both operands are compile-time constants, the sum is
     * folded to 1 + 4 = 5 instead of reading an uninitialised 0.
     */
    public static final int CAR_CONTROL_CMD_MASK_LOCK = CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE + Constants.CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK;
    /**
     * This is folded the same way, to 2 + 8 = 10. Since the operands share no bits, the addition
     * equals an OR.
     */
    public static final int CAR_CONTROL_CMD_MASK_UNLOCK = Constants.CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN + Constants.CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK;
    public static final int CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN = 2;
    public static final int CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK = 4;
    public static final int CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK = 8;
    public static final int CAR_CONTROL_CMD_MASK_BLE_RESET = 128;
    public static final int CAR_CONTROL_CMD_MASK_BOARD_RESET = 16;
    public static final int CAR_CONTROL_CMD_MASK_GPRS_RESET = 64;
    public static final int CAR_CONTROL_CMD_MASK_GSM_RESET = 32;
    public static final int CAR_CONTROL_CMD_MASK_TRIGGER_RELAY = 256;

    /**
     * A new filter is built on each call, so a caller must keep the instance it registers if it
     * later unregisters with it.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_INIT_READY);
        intentFilter.addAction(CARD_MONITORING_AVAILABLE);
        intentFilter.addAction(ACTION_STATUS_1_AVAILABLE);
        intentFilter.addAction(ACTION_DEBUG_AVAILABLE);
        intentFilter.addAction(ACTION_INDICATIONS_INITIALIZED);
        return intentFilter;
    }

}
