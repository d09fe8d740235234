/*
 * Checks PageUtil's address conversion both ways with its rejected inputs and console demo,
 * SHA256Util's digest and key strings against fixed values, and the makeup of its random serial.
 */
package com.minobex.blepenlib.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

// Under Robolectric, since SHA256Util logs through android.util.Log.
@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun pageAddressConvertsBothWaysAndRejectsBadInput() {
        // The number equals 1185·2^40 + 5·2^12 + 36.
        assertEquals("1185.0.5.36", PageUtil.longToAddress(1302921278935076L))
        assertEquals(1302921278935076L, PageUtil.addressToLong("1185.0.5.36"))
        assertThrows(IllegalArgumentException::class.java) { PageUtil.addressToLong("1185.0.5") }
        assertThrows(IllegalArgumentException::class.java) { PageUtil.addressToLong("1185.0.4096.36") }
        val out = ByteArrayOutputStream()
        val console = System.out
        // Swaps System.out for a buffer to capture main's output; finally restores the console
        // even if main throws.
        System.setOut(PrintStream(out, true))
        try {
            PageUtil.main(arrayOf())
        } finally {
            System.setOut(console)
        }
        // lines() gives an empty entry after the last newline, which dropLast removes.
        assertEquals(listOf("Address: 1185.0.5.36", "Restored: 1302921278935076"), out.toString().lines().dropLast(1))
    }

    @Test
    fun sha256AndTdesValues() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SHA256Util.getSHA256StrJava("abc"))
        assertEquals("0123456789abcdef" + "3334353637383930" + "0123456789abcdef", SHA256Util.getTDESKey("0123456789abcdef", "1234567890"))
        // SHA-256 of the MAC is 261900fb1113aa4db748173e13abd88ae0faf7536891ee956fea94d58673cbdb.
        assertEquals("19aa17d853916f94", SHA256Util.getTDESData("AA:BB:CC:DD:EE:FF"))
    }

    @Test
    fun randomSerialHasSixteenOfEachBitAndItsBytesLowFirst() {
        val bits = SHA256Util.randomBinary()
        assertEquals(listOf(0.toByte() to 16, 1.toByte() to 16), bits.groupBy { it }.mapValues { it.value.size }.toList().sortedBy { it.first })
        // Element i holds bit 31 - i of 0x01020304, so the bits run most significant first.
        val fixed = ByteArray(32) { ((0x01020304 shr (31 - it)) and 1).toByte() }
        // Expecting 4, 3, 2, 1 means the last eight bits, 00000100, become the first byte.
        assertArrayEquals(byteArrayOf(4, 3, 2, 1), SHA256Util.randomBinaryToHex(fixed))
    }
}
