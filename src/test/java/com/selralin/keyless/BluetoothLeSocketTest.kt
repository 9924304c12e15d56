/*
 * Drives BluetoothLeSocket against a BLeAdapter object that logs each call as a string, stores the
 * service and server callback given to open, and keeps the state-change handler so a test can
 * invoke it. Every notification it is asked to send fails at once through the stored callback. The
 * socket's delegate appends each outcome to events, so assertions compare the exact sequence of
 * callbacks and the exact sequence of adapter calls.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothAdapter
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothLeSocketTest {
    private val calls = mutableListOf<String>()
    private val events = mutableListOf<Any>()
    private var callback: BluetoothGattServerCallback? = null
    private var service: BluetoothGattService? = null
    private val adapter = object : BLeAdapter {
        // Mutable, so a test can switch capabilities off one by one.
        override var isBLeAdvertisingSupported = true
        override var isBLeSupported = true
        override var isEnabled = true
        var onStateChange: (Boolean) -> Unit = {}
        override fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback) { calls += "advertise ${advertiseData.serviceUuids}" }
        override fun cancelConnection(bluetoothDevice: BluetoothDevice) { calls += "cancelConnection" }
        override fun close() { calls += "close" }
        override fun connect(bluetoothDevice: BluetoothDevice) { calls += "connect" }
        override fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
            calls += "notify ${characteristic.value.toList()}"
            // Every notification fails here, so a send that reaches the adapter ends in a generic
            // SocketError.
            callback?.onNotificationSent(bluetoothDevice, BluetoothGatt.GATT_FAILURE)
        }
        override fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback) {
            // Keeping the service and callback lets tests look up the characteristics and play the
            // device's side.
            this@BluetoothLeSocketTest.service = service
            this@BluetoothLeSocketTest.callback = callback
        }
        override fun registerForAdapterStateChanges(callback: (Boolean) -> Unit) { onStateChange = callback }
        override fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int) { calls += "respond $requestId" }
        override fun stopAdvertisement(callback: AdvertiseCallback) { calls += "stopAdvertisement" }
        override fun unregisterForAdapterStateChanges() { calls += "unregister" }
    }
    private val socket = BluetoothLeSocket(NoopLogger(), adapter).apply {
        delegate = object : SocketDelegate {
            override fun onSocketOpen(socket: Socket) { events += "open" }
            override fun onSocketReceive(socket: Socket, dataReceived: ByteArray) { events.add(dataReceived.toList()) }
            override fun onSocketSend(socket: Socket) { events += "sent" }
            override fun onSocketFailToReceive(socket: Socket, error: Error) { events += error }
            override fun onSocketFailToSend(socket: Socket, error: Error) { events += error }
            // Closures are recorded as pairs so they stay distinct from send errors that carry the
            // same error object.
            override fun onSocketClosedUnexpectedly(socket: Socket, error: Error) { events += "closed" to error }
        }
    }
    private val configuration = BLeSocketConfiguration(
        "5B1E0F21-7C3A-4D8E-9F60-2A4B6C8D0E13", "430F2EA3-C765-4051-9134-A341254CFD00", "906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C"
    )
    /**
     * Any valid address works, since the socket only compares device objects.
     */
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:1B:2C:3D:4E:5F")

    @Test
    fun openNeedsBLeAnEnabledAdapterAndAdvertising() {
        // Capabilities are switched off cumulatively, so each later open fails at an earlier
        // check, showing the order BLe support, then enabled, then advertising.
        adapter.isBLeAdvertisingSupported = false
        socket.open(configuration)
        adapter.isEnabled = false
        socket.open(configuration)
        adapter.isBLeSupported = false
        socket.open(configuration)
        assertEquals(
            listOf(BLeAdapterError.BLeAdvertisingNotSupported, BLeAdapterError.BluetoothNotEnabled, BLeAdapterError.BLeNotSupported),
            events.map { (it as Pair<*, *>).second }
        )
        // No advertising starts on a failed open.
        assertEquals(listOf<String>(), calls)
    }

    @Test
    fun theSubscribedDeviceIsTheSocketsPeer() {
        socket.open(configuration)
        val notify = service!!.getCharacteristic(java.util.UUID.fromString(configuration.notifyCharacteristicID))
        val write = service!!.getCharacteristic(java.util.UUID.fromString(configuration.writeCharacteristicID))
        // No device yet, so mtu is null.
        assertNull(socket.mtu)
        callback!!.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED)
        // 23 - 3 = 20 once a device is connected, even before it subscribes.
        assertEquals(20, socket.mtu)
        // Not subscribed yet: this fails with NotConnected before reaching the adapter, so no
        // notify [1] appears in calls.
        socket.sendData(byteArrayOf(1))
        // Request 1 asks for a response and enables notifications, so respond 1 is logged and open
        // reported.
        callback!!.onDescriptorWriteRequest(device, 1, notify.descriptors.single(), false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        // The write to the write characteristic is answered as respond 2, and its [7] goes to
        // onSocketReceive.
        callback!!.onCharacteristicWriteRequest(device, 2, write, false, true, 0, byteArrayOf(7))
        // Now subscribed, the data reaches the adapter as notify [2] and then fails with
        // GATT_FAILURE.
        socket.sendData(byteArrayOf(2))
        // Bluetooth turning off reports a closure but clears nothing, so the disconnection below
        // still counts as unexpected.
        adapter.onStateChange(false)
        callback!!.onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED)
        // The connected device's disconnection clears it, so mtu is null again.
        assertNull(socket.mtu)
        assertEquals(
            listOf(SocketError.NotConnected, "open", listOf<Byte>(7), SocketError::class.java,
                "closed" to BLeAdapterError.BluetoothNotEnabled, "closed" to SocketError.NotConnected),
            events.map { if (it is SocketError && it !== SocketError.NotConnected) SocketError::class.java else it }
        )
        assertEquals(
            listOf("advertise [${configuration.serviceID.lowercase()}]", "connect", "stopAdvertisement", "respond 1", "respond 2", "notify [2]"),
            calls
        )
    }
}
