// Stand-in for the GO device, which can't be had here: a Robolectric shadow of the phone's GATT
// server that plays the device's side of the keyless protocols over Robolectric's Bluetooth,
// computing every reply from what the phone sent. Robolectric drops the phone's notifications,
// so this shadow receives them itself and answers through writes to the write characteristic.
package com.selralin.godevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import unnamed.CarshareMessaging
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.CRC32

@Implements(BluetoothGattServer::class)
class GoDevice : ShadowBluetoothGattServer() {
    private val handler = Handler(Looper.getMainLooper())
    private val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var requestId = 0
    private var received = ByteArray(0)
    private var challenge: ByteArray? = null

    /** The phone's service: once the phone advertises it, the device connects and subscribes. */
    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        super.addService(service)
        handler.post { connectIfAdvertised(service) }
        // Returns true whatever super.addService gave, while Android's
        // BluetoothGattServer.addService returns false when the service could not be added.
        return true
    }

    private fun connectIfAdvertised(service: BluetoothGattService) {
        val advertiser = BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser ?: return
        val advertised = shadowOf(advertiser).lastAdvertisingData?.serviceUuids ?: return
        if (isClosed || ParcelUuid(service.uuid) !in advertised) return
        val notify = service.characteristics.first { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
        writeCharacteristic = service.characteristics.first { it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 }
        current = this
        notifyConnection(device)
        gattServerCallback.onDescriptorWriteRequest(
            device, ++requestId, notify.descriptors.first(), false, true, 0,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        )
    }

    /** What the phone sends reaches the device here. */
    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray
    ): Int {
        if (isClosed || !isConnectedToDevice(device)) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        // The characteristic and confirm arguments are ignored: Android's
        // notifyCharacteristicChanged sends the value on that characteristic to the remote device,
        // as an indication when confirm is true, whereas this shadow hands a copy to its own
        // receive and reports onNotificationSent with success.
        val data = value.copyOf()
        handler.post {
            gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
            receive(data)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    private fun receive(data: ByteArray) {
        if (received.isEmpty() && data.contentEquals(byteArrayOf(SYNC))) {
            write(HANDSHAKE_REQUEST)
            return
        }
        received += data
        if (received.size < 4) return
        val messageLength = when (received[1]) {
            HANDSHAKE_CONFIRMATION -> (received[2].toInt() and 0xff) + 6
            EXTENDED_APP_DATA -> (received[3].toInt() and 0xff shl 8) + (received[2].toInt() and 0xff) + 7
            else -> received.size
        }
        if (received.size < messageLength) return
        val message = received
        received = ByteArray(0)
        val framed = message.size == messageLength && message[0] == STX && message.last() == ETX &&
                checksum(message.copyOf(message.size - 3)).contentEquals(message.copyOfRange(message.size - 3, message.size - 1))
        when {
            message[1] == HANDSHAKE_CONFIRMATION -> if (framed) write(THIRD_PARTY_DATA_ACK)
            message[1] != EXTENDED_APP_DATA -> return
            !framed -> write(binaryDataResponse(false))
            else -> {
                write(binaryDataResponse(true))
                handleAppData(message.copyOfRange(4, message.size - 3))
            }
        }
    }

    private fun handleAppData(body: ByteArray) {
        when (body.firstOrNull()) {
            REQUEST_TO_SEND -> {
                val randomBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
                challenge = randomBytes
                writeAppData(byteArrayOf(CHALLENGE, 1, 0) + randomBytes)
            }
            COMMAND -> {
                val verified = verifyCommand(body.copyOfRange(1, body.size))
                writeAppData(byteArrayOf(CHALLENGE_ACK, if (verified == null) 1 else 0))
                if (verified == null) return
                val result = CarshareMessaging.CommandResult.newBuilder().setSuccess(verified)
                if (!verified) result.addStatusData(CarshareMessaging.StatusData.newBuilder().setId(NO_PERMISSION).setValue(1))
                writeAppData(CarshareMessaging.DeviceToAppMessage.newBuilder().setResult(result).build().toByteArray())
            }
        }
    }

    /**
     * Checks the DeviceCommandPayload's lengths and CRC32s: null when malformed, else whether the
     * command message plus the challenge is signed by the reservation key.
     */
    private fun verifyCommand(payload: ByteArray): Boolean? {
        val key = reservationPublicKey
        val randomBytes = challenge ?: return null
        challenge = null
        // Both signatures are made with keys of the reservation key's size.
        val signatureSize = key?.modulus?.bitLength()?.plus(7)?.div(8) ?: 256
        var offset = 0
        fun take(count: Int): ByteArray {
            require(count >= 0 && offset + count <= payload.size)
            return payload.copyOfRange(offset, offset + count).also { offset += count }
        }
        fun takeSigned(): Pair<ByteArray, ByteArray> {
            require(take(2).contentEquals(byteArrayOf(1, 0)))
            take(4)
            val signature = take(signatureSize)
            val size = take(2).let { (it[1].toInt() and 0xff shl 8) + (it[0].toInt() and 0xff) }
            val crc = take(4)
            val signed = take(size)
            val expectedCrc = CRC32().apply { update(signature + signed) }.value
            require(crc.fold(0L) { value, byte -> value shl 8 or (byte.toLong() and 0xff) } == expectedCrc)
            return signature to signed
        }
        val command = try {
            takeSigned()
            takeSigned().also { require(offset == payload.size) }
        } catch (e: IllegalArgumentException) {
            return null
        }
        lastCommand = CarshareMessaging.DeviceCommandMessage.parseFrom(command.second).command
        if (key == null) return false
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(command.second + randomBytes)
            verify(command.first)
        }
    }

    private fun binaryDataResponse(success: Boolean): ByteArray {
        val frame = byteArrayOf(STX, 0x22, 0x04, if (success) 1 else 0, 0, 0, 0)
        return frame + checksum(frame) + ETX
    }

    private fun writeAppData(body: ByteArray) {
        val frame = byteArrayOf(STX, 0x24, (body.size and 0xff).toByte(), (body.size shr 8 and 0xff).toByte()) + body
        write(frame + checksum(frame) + ETX)
    }

    /** Writes to the phone's write characteristic, in chunks of the default ATT payload. */
    private fun write(data: ByteArray) {
        for (start in data.indices step CHUNK_SIZE) {
            val chunk = data.copyOfRange(start, minOf(data.size, start + CHUNK_SIZE))
            handler.post {
                if (!isClosed) notifyOnCharacteristicWriteRequest(device, ++requestId, writeCharacteristic, false, true, 0, chunk)
            }
        }
    }

    private fun checksum(bytes: ByteArray): ByteArray {
        var a = 0
        var b = 0
        for (byte in bytes) {
            a = (a + byte) and 0xff
            b = (b + a) and 0xff
        }
        return byteArrayOf(a.toByte(), b.toByte())
    }

    companion object {
        const val ADDRESS = "0A:1B:2C:3D:4E:5F"
        const val NO_PERMISSION = 3344
        private const val CHUNK_SIZE = 20
        private const val SYNC: Byte = 0x55
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
        private const val HANDSHAKE_CONFIRMATION = 0x81.toByte()
        private const val EXTENDED_APP_DATA = 0x88.toByte()
        private const val REQUEST_TO_SEND: Byte = 0x00
        private const val COMMAND = 0x80.toByte()
        private const val CHALLENGE: Byte = 0x01
        private const val CHALLENGE_ACK = 0x81.toByte()
        private val HANDSHAKE_REQUEST = byteArrayOf(0x02, 0x01, 0x00, 0x03, 0x08, 0x03)
        private val THIRD_PARTY_DATA_ACK = byteArrayOf(0x02, 0x02, 0x00, 0x04, 0x0a, 0x03)

        /**
         * The reservation public key that command signatures are checked with; the start names a
         * file holding it, base64 of its X.509 form, in the system property go.device.key.
         */
        @JvmStatic
        var reservationPublicKey: RSAPublicKey? = System.getProperty("go.device.key")?.let { readKey(File(it).readText()) }

        /** The command bits of the last well-formed command the device received. */
        @JvmStatic
        var lastCommand = 0

        private var current: GoDevice? = null

        /** The device drops its connection to the phone. */
        @JvmStatic
        fun disconnect() {
            current?.run { notifyDisconnection(device) }
        }

        @JvmStatic
        fun readKey(base64: String): RSAPublicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64.trim()))) as RSAPublicKey
    }
}
