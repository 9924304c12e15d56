/*
 * Carries bytes between the phone and one BLE device, with the phone as GATT server. open checks
 * the adapter, builds a primary service with a notify characteristic and a write characteristic,
 * opens the server and advertises the service UUID. A device that connects stops the advertising;
 * its subscription to the notify characteristic reports the socket open, and its writes arrive as
 * received data. Sends go out as notifications and are confirmed or failed later through
 * onNotificationSent. Connection and subscription state is shared between the server callback and
 * the public methods.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID

/**
 * A socket over BLE in which the phone is the GATT server: the device connects, subscribes to the
 * notify characteristic to receive, and writes to the write characteristic to send.
 * @param log the logger to use to show internal diagnostics + debugging messages
 * @param adapter the Bluetooth LE operations of the phone
 */
internal class BluetoothLeSocket(
    private val log: Logger,
    private val adapter: BLeAdapter
) : Socket {
    /**
     * A BLE socket over the phone's own Bluetooth adapter
     * @param context The Android context
     * @param log the logger to use to show internal diagnostics + debugging messages
     */
    constructor(context: Context, log: Logger) : this(log, AndroidBLeAdapter(context))

    /**
     * Must be set before open or any callback can run, since every outcome, including open's own
     * adapter errors, is reported only through it.
     */
    override lateinit var delegate: SocketDelegate

    /**
     * Notifications carry the ATT MTU less the three-byte ATT header; without a connected device
     * nothing can be sent.
     */
    override val mtu: Int?
        get() = if (connectedDevice == null) null else DEFAULT_ATT_MTU - ATT_HEADER_SIZE

    /**
     * Set when a device connects and cleared on that device's disconnection or by close; while it
     * is set, mtu reports 23 - 3 = 20 bytes.
     */
    private var connectedDevice: BluetoothDevice? = null
    /**
     * True only after the device wrote ENABLE_NOTIFICATION_VALUE to the configuration descriptor;
     * sendData fails until then, even on a live connection.
     */
    private var isSubscribed = false
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Matched against incoming write requests, so writes to any other characteristic are answered
     * but not passed on.
     */
    private var writeCharacteristicUUID: UUID? = null

    /**
     * No advertising result is observed; the same instance is what identifies the advertisement to
     * stopAdvertisement.
     */
    private val advertiseCallback = object : AdvertiseCallback() {}

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log.d("#onConnectionStateChange connected")
                connectedDevice = device
                // Any connecting device becomes the peer and replaces an earlier one.
                adapter.connect(device)
                adapter.stopAdvertisement(advertiseCallback)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device == connectedDevice) {
                log.d("#onConnectionStateChange disconnected")
                connectedDevice = null
                isSubscribed = false
                // Clearing isSubscribed means a reconnecting device must subscribe again before
                // sendData works.
                delegate.onSocketClosedUnexpectedly(this@BluetoothLeSocket, SocketError.NotConnected)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            // The response is sent before the descriptor is checked, so writes to any descriptor
            // are acknowledged.
            if (responseNeeded) adapter.sendReceivedWriteRequest(device, requestId)
            if (descriptor.uuid == CLIENT_CONFIGURATION_UUID) {
                // Any other value, such as the disable value, unsubscribes; every enabling write
                // calls onSocketOpen, so a repeated subscription reports open again.
                isSubscribed = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                if (isSubscribed) delegate.onSocketOpen(this@BluetoothLeSocket)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            if (responseNeeded) adapter.sendReceivedWriteRequest(device, requestId)
            if (characteristic.uuid == writeCharacteristicUUID) {
                // The value is handed on as it arrived; offset and preparedWrite are not
                // consulted, so each request is treated as one whole chunk.
                delegate.onSocketReceive(this@BluetoothLeSocket, value)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                delegate.onSocketSend(this@BluetoothLeSocket)
            } else {
                // A new generic SocketError, not NotConnected, tells a failed notification apart
                // from sending with no peer.
                delegate.onSocketFailToSend(this@BluetoothLeSocket, SocketError())
            }
        }
    }

    override fun open(configuration: BLeSocketConfiguration) {
        // The checks run in this order and the first failure wins: with BLe and advertising both
        // unsupported, the error is BLeNotSupported.
        val adapterError = when {
            !adapter.isBLeSupported -> BLeAdapterError.BLeNotSupported
            !adapter.isEnabled -> BLeAdapterError.BluetoothNotEnabled
            !adapter.isBLeAdvertisingSupported -> BLeAdapterError.BLeAdvertisingNotSupported
            else -> null
        }
        if (adapterError != null) {
            // On failure nothing is opened, advertised or registered.
            delegate.onSocketClosedUnexpectedly(this, adapterError)
            return
        }
        // UUID.fromString throws IllegalArgumentException for a malformed ID, after the adapter
        // checks have already passed.
        val serviceUUID = UUID.fromString(configuration.serviceID)
        val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(
            UUID.fromString(configuration.notifyCharacteristicID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        // The configuration descriptor must be readable and writable, since the device subscribes
        // by writing it.
        notify.addDescriptor(
            BluetoothGattDescriptor(
                CLIENT_CONFIGURATION_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        service.addCharacteristic(notify)
        // Kept in a field because onCharacteristicWriteRequest matches incoming writes against it.
        writeCharacteristicUUID = UUID.fromString(configuration.writeCharacteristicID)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                writeCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        // Stored so sendData can set its value before notifying.
        notifyCharacteristic = notify

        // The server is opened before advertising starts, so the service is already there when a
        // device finds the advertisement.
        adapter.open(service, gattServerCallback)
        adapter.advertise(
            AdvertiseSettings.Builder().setConnectable(true).build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(serviceUUID)).build(),
            advertiseCallback
        )
        // This handler only reports; it clears no connection or subscription state, so close is
        // still needed afterwards.
        adapter.registerForAdapterStateChanges { isEnabled ->
            if (!isEnabled) delegate.onSocketClosedUnexpectedly(this, BLeAdapterError.BluetoothNotEnabled)
        }
    }

    override fun close() {
        // Unregistering first means Bluetooth turning off during teardown reports no error.
        adapter.unregisterForAdapterStateChanges()
        adapter.stopAdvertisement(advertiseCallback)
        // Cleared first, so the disconnection that the cancel may report is not taken as unexpected.
        val device = connectedDevice
        connectedDevice = null
        isSubscribed = false
        device?.let { adapter.cancelConnection(it) }
        adapter.close()
    }

    override fun sendData(data: ByteArray) {
        val device = connectedDevice
        val characteristic = notifyCharacteristic
        if (device == null || characteristic == null || !isSubscribed) {
            delegate.onSocketFailToSend(this, SocketError.NotConnected)
            return
        }
        // The value setter is used because BLeAdapter.notifyCharacteristicChanged takes only the
        // characteristic, which therefore has to carry the data.
        @Suppress("DEPRECATION")
        characteristic.value = data
        // The result comes back later through onNotificationSent, or at once as a failure when the
        // adapter cannot queue the notification.
        adapter.notifyCharacteristicChanged(device, characteristic)
    }

    companion object {
        /**
         * The descriptor a device writes to turn notifications on or off; onDescriptorWriteRequest
         * matches it by UUID.
         */
        private val CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * mtu is always derived from this fixed value: 23 - 3 = 20 payload bytes per notification.
         */
        private const val DEFAULT_ATT_MTU = 23
        private const val ATT_HEADER_SIZE = 3
    }
}
