/*
 * Checks three static helpers of the invers package: packing command masks, naming token errors
 * and building the GATT intent filter.
 */
package com.priledor.invers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandHelpersTest {

    @Test
    fun commandsOrTheirMasksIntoFourLittleEndianBytes() {
        // Masks are ORed, so repeating LOCK changes nothing, and the result always fills four
        // bytes.
        assertEquals(listOf<Byte>(15, 0, 0, 0), Command.generateCommand(Command.LOCK, Command.UNLOCK, Command.LOCK).toList())
        // Little-endian: the combined mask 384 is written as 0x80 then 0x01.
        assertEquals(listOf<Byte>(-128, 1, 0, 0), Command.generateCommand(Command.BLE_RESET, Command.TRIGGER_RELAY).toList())
        // Together the masks cover exactly the low nine bits, 511.
        assertEquals(511L, Command.values().fold(0) { mask, command -> mask or command.toMask() }.toLong())
    }

    @Test
    fun tokenErrorsAreNamedByTheirFirstByte() {
        // Only the first byte decides the name; the 9 after the 3 is ignored, and an unknown first
        // byte gives null.
        assertEquals("TOKEN_ERROR_HMAC", Tools.interpretError(byteArrayOf(3, 9)))
        assertEquals("TOKEN_ERROR_ACCESS_LEVEL", Tools.interpretError(byteArrayOf(6)))
        assertNull(Tools.interpretError(byteArrayOf(7)))
    }

    @Test
    fun theGattFilterTakesEveryGattAction() {
        val filter = Constants.makeGattUpdateIntentFilter()
        assertEquals(8, filter.countActions())
        assertEquals(true, filter.hasAction(Constants.ACTION_INDICATIONS_INITIALIZED))
    }
}
