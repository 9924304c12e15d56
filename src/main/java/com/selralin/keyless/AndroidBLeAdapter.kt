/*
 * Puts the phone's Bluetooth stack behind the BLeAdapter interface that BluetoothLeSocket drives.
 * The adapter is read from BluetoothManager on each access, so on a phone without one every
 * capability reads false and the advertising calls do nothing. open keeps the GATT server and its
 * callback. connect, cancelConnection, notifications and write responses go through that server
 * and do nothing before open or after close. At most one adapter state receiver is kept; it is
 * registered with the context and removed on unregister.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager

/**
 * The phone's Bluetooth: its adapter, its LE advertiser and the GATT server that it opens.
 */
internal class AndroidBLeAdapter(private val context: Context) : BLeAdapter {
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Read on every access; it is null on hardware with no Bluetooth adapter, which the capability
     * checks below turn into false.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager.adapter
    private var gattServer: BluetoothGattServer? = null
    /**
     * Kept so notifyCharacteristicChanged can report a notification that failed to queue through
     * the same callback the server was opened with.
     */
    private var gattServerCallback: BluetoothGattServerCallback? = null
    private var stateReceiver: BroadcastReceiver? = null

    override val isBLeSupported: Boolean
        get() = bluetoothAdapter != null &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    override val isEnabled: Boolean
        get() = bluetoothAdapter?.isEnabled == true

    /**
     * Advertising counts as supported only where the adapter reports multiple-advertisement
     * support; BluetoothLeSocket.open refuses to start without it.
     */
    override val isBLeAdvertisingSupported: Boolean
        get() = bluetoothAdapter?.isMultipleAdvertisementSupported == true

    override fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback) {
        bluetoothAdapter?.bluetoothLeAdvertiser?.startAdvertising(settings, advertiseData, callback)
    }

    override fun stopAdvertisement(callback: AdvertiseCallback) {
        bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
    }

    override fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback) {
        gattServerCallback = callback
        // openGattServer can return null; then the service is never added and gattServer stays
        // null, so every later server call here is skipped.
        gattServer = bluetoothManager.openGattServer(context, callback)?.apply { addService(service) }
    }

    override fun close() {
        gattServer?.close()
        gattServer = null
        gattServerCallback = null
    }

    override fun connect(bluetoothDevice: BluetoothDevice) {
        // autoConnect is false, so this is a direct connection to the given device;
        // BluetoothLeSocket calls it for a device that has just connected to the server.
        gattServer?.connect(bluetoothDevice, false)
    }

    override fun cancelConnection(bluetoothDevice: BluetoothDevice) {
        gattServer?.cancelConnection(bluetoothDevice)
    }

    /**
     * confirm is passed as false, so the value goes out as a notification rather than an
     * indication, matching the notify-only characteristic that BluetoothLeSocket builds.
     */
    override fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        // A notification that can't even be queued gets no onNotificationSent from the system,
        // so the failure is reported here.
        if (gattServer?.notifyCharacteristicChanged(bluetoothDevice, characteristic, false) != true) {
            gattServerCallback?.onNotificationSent(bluetoothDevice, BluetoothGatt.GATT_FAILURE)
        }
    }

    override fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int) {
        // Answers with success, offset 0 and no value whatever was written; BluetoothLeSocket
        // calls it only when the client asked for a response.
        gattServer?.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
    }

    override fun registerForAdapterStateChanges(callback: (Boolean) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra counts as STATE_OFF, and every state other than STATE_ON,
                // including the turning-on and turning-off states, is reported as false.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                callback(state == BluetoothAdapter.STATE_ON)
            }
        }
        // Any earlier receiver is dropped first, so registering twice leaves one receiver and one
        // callback rather than two.
        unregisterForAdapterStateChanges()
        context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        stateReceiver = receiver
    }

    override fun unregisterForAdapterStateChanges() {
        // Does nothing when no receiver is registered, so close can call it unconditionally.
        stateReceiver?.let { context.unregisterReceiver(it) }
        stateReceiver = null
    }
}
