/*
 * Declares the Bluetooth LE operations needed to act as a GATT server peripheral. These cover
 * capability and enabled checks, starting and stopping advertising, and opening and closing a
 * server with a service and callback. They also cover connecting and cancelling devices, answering
 * write requests by request ID, notifying characteristic changes, and watching adapter state
 * through a Boolean callback.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings

internal interface BLeAdapter {
    val isBLeAdvertisingSupported: Boolean
    val isBLeSupported: Boolean
    val isEnabled: Boolean
    fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback)
    fun cancelConnection(bluetoothDevice: BluetoothDevice)
    fun close()
    fun connect(bluetoothDevice: BluetoothDevice)
    fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
    fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback)
    fun registerForAdapterStateChanges(callback: (Boolean) -> Unit)
    fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int)
    fun stopAdvertisement(callback: AdvertiseCallback)
    fun unregisterForAdapterStateChanges()
}
