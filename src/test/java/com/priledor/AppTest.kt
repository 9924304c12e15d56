/*
 * Drives the app's two React native modules end to end under Robolectric, the way JavaScript calls
 * them. launch gives the shadow Bluetooth adapter BLE, power and advertising support, gives
 * GoDevice the reservation public key and starts MainActivity, keeping only bleInfo events. js
 * clears those events, runs one call, drains the main looper and returns name and value pairs.
 * Tokens are protobuf CarshareTokens built in the companion, signed by default with
 * reservationKeys; a token with tenantKeys is one whose commands the device refuses.
 */
package com.priledor

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import com.google.protobuf.ByteString
import com.priledor.invers.InversModule
import com.priledor.selralin.SelraLinModule
import com.selralin.godevice.GoDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CarshareTokenOuterClass.CarshareToken
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The jobs as JavaScript reaches them: the modules that MainApplication's package registers. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var activity: MainActivity
    private val events = mutableListOf<Map<*, *>>()
    private val callbacks = mutableListOf<List<Any?>>()
    /**
     * Looked up by the names JavaScript uses, so a renamed module fails here at the cast.
     */
    private val invers get() = activity.reactContext.nativeModules["InversAndroid"] as InversModule
    private val selraLin get() = activity.reactContext.nativeModules["SelraLinAndroid"] as SelraLinModule

    @Before
    fun launch() {
        // All three capability checks in BluetoothLeSocket.open have to pass, or connectBLE would
        // report an adapter error instead of connecting.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setEnabled(true)
            setIsMultipleAdvertisementSupported(true)
        }
        // Set before the activity starts; commands signed with the matching private key are the
        // ones the device accepts, as the tenantKeys test shows.
        GoDevice.reservationPublicKey = reservationKeys.public as RSAPublicKey
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.reactContext.setEventEmitter { name, data -> if (name == "bleInfo") events += data as Map<*, *> }
    }

    private fun js(call: () -> Unit): List<Any?> {
        events.clear()
        call()
        // Running the queued work on the main looper puts events from posted callbacks into the
        // list before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return events.map { it["name"] to it["value"] }
    }

    private fun connected(token: String = TOKEN) {
        // connected initialises the module itself, and lockUnlockAndCheckOutReportTheDevicesResult
        // shows that a second initialisation before connecting is accepted.
        selraLin.initSelraLinModule()
        js { selraLin.connectBLE(token) }
    }

    @Test
    fun startRegistersBothModulesUnderTheMainComponent() {
        assertEquals("prileDor", activity.mainComponentName)
        // Same order as PriledorPackage's list: InversAndroid first, then SelraLinAndroid.
        assertEquals(listOf("InversAndroid", "SelraLinAndroid"), activity.reactContext.nativeModules.keys.toList())
    }

    @Test
    fun signedCommandStringsCarryTheMaskAndTheHmac() {
        // The token is the 32 bytes 0 to 31; the HMAC below covers these raw bytes, not their
        // base64.
        val token = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.DEFAULT)
        val key = Base64.encodeToString("secret-hmac-key".toByteArray(), Base64.DEFAULT)
        // Each getter is paired with the single byte it has to put first in its command.
        val masks = mapOf(
            invers::getUnlockString to 10, invers::getLockString to 5,
            invers::getImmobilizerUnlockString to 8, invers::getImmobilizerLockString to 4,
            invers::getCentralLockOpenString to 2, invers::getCentralLockCloseString to 1
        )
        for ((method, mask) in masks) {
            method(token, key) { callbacks += it.toList() }
            // The expected command is ten bytes with the mask in byte 0 and zeros after, for
            // example 10 for unlock.
            val command = ByteArray(10).also { it[0] = mask.toByte() }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("secret-hmac-key".toByteArray(), "HmacSHA1")) }
                .doFinal(command + ByteArray(32) { it.toByte() })
            // The callback's string decodes to 20 bytes: the 10-byte command followed by the first
            // 10 bytes of HmacSHA1 over the command plus the token.
            assertEquals(method.name, (command + mac.copyOf(10)).toList(), Base64.decode(callbacks.last()[0] as String, Base64.DEFAULT).toList())
        }
        invers.getUnlockString("", key) { callbacks += it.toList() }
        invers.getUnlockString(token, null) { callbacks += it.toList() }
        // The empty token and the null key invoke no callback, so the count stays at the six from
        // the loop.
        assertEquals(6, callbacks.size)
    }

    @Test
    fun tokenChunksCarryTheRemainingLength() {
        invers.convertTokenToStringsArray(Base64.encodeToString(ByteArray(40) { it.toByte() }, Base64.DEFAULT)) {
            callbacks += it.toList()
        }
        val chunks = (callbacks.single()[0] as List<*>).map { Base64.decode(it as String, Base64.DEFAULT) }
        // Each chunk is two header bytes plus at most 18 token bytes, so 40 bytes split as 18, 18
        // and 4, giving chunk sizes 20, 20 and 6.
        assertEquals(listOf(20, 20, 6), chunks.map { it.size })
        // Byte 0 is the count still to send when the chunk starts: 40, then 40 - 18 = 22, then 22
        // - 18 = 4.
        assertEquals(listOf(40, 22, 4), chunks.map { it[0].toInt() })
        // With the headers dropped, the chunks join back into the token in order.
        assertEquals((0 until 40).toList(), chunks.flatMap { it.drop(2) }.map { it.toInt() })
    }

    @Test
    fun connectKeepsASessionForItsTokenAndReplacesItForAnother() {
        selraLin.initSelraLinModule()
        // A first connection scans before it connects.
        assertEquals(listOf("scanning" to "", "connected" to ""), js { selraLin.connectBLE(TOKEN) })
        // The same token again keeps the session: no scan, only connected is reported again.
        assertEquals(listOf("connected" to ""), js { selraLin.connectBLE(TOKEN) })
        val other = token(serviceUuid = "0F2A5C11-3B4D-4E6F-8091-A2B3C4D5E6F7")
        // A token for another service UUID replaces the session and scans again.
        assertEquals(listOf("scanning" to "", "connected" to ""), js { selraLin.connectBLE(other) })
        js { selraLin.lock() }
        // A lock after the switch still reaches GoDevice; the expected command is 1 or 32 or 8,
        // that is 41.
        assertEquals(1 or 32 or 8, GoDevice.lastCommand)
    }

    @Test
    fun lockUnlockAndCheckOutReportTheDevicesResult() {
        selraLin.initSelraLinModule()
        // With no connection a command reports only disconnected.
        assertEquals(listOf("disconnected" to ""), js { selraLin.unlock() })
        connected()
        // A command the device accepts reports commandSuccess with the command's name as value.
        assertEquals(listOf("commandSuccess" to "lock"), js { selraLin.lock() })
        assertEquals(1 or 32 or 8, GoDevice.lastCommand)
        assertEquals(listOf("commandSuccess" to "unlock"), js { selraLin.unlock() })
        // The expected codes are 41 for lock, 1 or 64 or 4 = 69 for unlock, and 2 for checkOut.
        assertEquals(1 or 64 or 4, GoDevice.lastCommand)
        assertEquals(listOf("commandSuccess" to "checkOut"), js { selraLin.checkOut() })
        assertEquals(2, GoDevice.lastCommand)
    }

    @Test
    fun aCommandSignedWithAnotherKeyFailsWithTheDevicesStatus() {
        // This token signs with tenantKeys while GoDevice holds reservationKeys' public key, so
        // the device refuses the command.
        connected(token(reservation = tenantKeys))
        js { selraLin.checkOut() }
        // single also proves that the failure is the only event emitted.
        assertEquals("commandFailed", events.single()["name"])
        assertTrue(events.single()["value"].toString().startsWith("[CHECK_OUT]"))
        // The device's own message travels in an extra sdkMessage field beside name and value.
        assertTrue(events.single()["sdkMessage"].toString().contains("Operations failed due to no permission"))
    }

    @Test
    fun disconnectEndsTheSession() {
        connected()
        // isConnected answers through its callback with null first and the state second.
        selraLin.isConnected { callbacks += it.toList() }
        assertEquals(listOf("disconnected" to ""), js { selraLin.disconnect() })
        selraLin.isConnected { callbacks += it.toList() }
        assertEquals(listOf(listOf(null, true), listOf(null, false)), callbacks)
        // After disconnect a command reports disconnected, just as before any connection.
        assertEquals(listOf("disconnected" to ""), js { selraLin.lock() })
    }

    @Test
    fun theDeviceDisconnectingOrBluetoothTurnedOffEndsTheSession() {
        connected()
        // An unexpected drop surfaces as commandFailed whose value is the error's class name, with
        // $ joining the nested class.
        assertEquals(listOf("commandFailed" to "com.selralin.keyless.SocketError\$NotConnected"), js { GoDevice.disconnect() })
        connected()
        // The STATE_OFF broadcast reaches AndroidBLeAdapter's receiver as false, which the socket
        // reports as BluetoothNotEnabled.
        val off = Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
        assertEquals(
            listOf("commandFailed" to "com.selralin.keyless.BLeAdapterError\$BluetoothNotEnabled"),
            js { RuntimeEnvironment.getApplication().sendBroadcast(off) }
        )
        selraLin.isConnected { callbacks += it.toList() }
        // callbacks was empty until now, so the single entry shows the session ended when
        // Bluetooth went off.
        assertEquals(listOf(listOf(null, false)), callbacks)
    }

    companion object {
        /**
         * Created once for the class and shared by every test and by TOKEN.
         */
        private val reservationKeys: KeyPair = rsaKeys()
        private val tenantKeys: KeyPair = rsaKeys()
        private val TOKEN = token()

        private fun rsaKeys() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

        /**
         * private.encoded of an RSA key is PKCS#8, the form DefaultChallengeSigner decodes from
         * base64; the modulus hashes and reservation signature are fixed byte patterns, and only
         * the key and the service UUID vary between callers.
         */
        fun token(
            reservation: KeyPair = reservationKeys,
            serviceUuid: String = "5B1E0F21-7C3A-4D8E-9F60-2A4B6C8D0E13"
        ): String = Base64.encodeToString(
            CarshareToken.newBuilder()
                .setBleServiceUuid(serviceUuid)
                .setReservationPrivateKey(Base64.encodeToString(reservation.private.encoded, Base64.DEFAULT))
                .setReservationModulusHash(ByteString.copyFrom(ByteArray(32) { 7 }))
                .setTenantModulusHash(ByteString.copyFrom(ByteArray(32) { 9 }))
                .setReservationToken(ByteString.copyFromUtf8("reservation 4711"))
                .setReservationTokenSignature(ByteString.copyFrom(ByteArray(256) { 3 }))
                .build().toByteArray(),
            Base64.DEFAULT
        )
    }
}
