package com.telvelia.ft

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.minobex.blepenlib.BlePenStreamManager
import com.minobex.blepenlib.data.BleDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: Robolectric plays Android and starts MainActivity; the pens named in -Dpens are in
 * range, and each call in -Dcalls ("name" or "name:argument") is made as the Dart side would make
 * it. Prints each call's answer and what came on the message and point channels.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        for (name in System.getProperty("pens", "").split(",").filter { it.isNotEmpty() }) {
            BlePenStreamManager.getInstance().pensInRange.add(BleDevice(name))
        }
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        val looper = shadowOf(Looper.getMainLooper())
        fun printSent() {
            for (channel in listOf("com.telvelia/message", "com.telvelia/point")) {
                messenger.sent(channel).forEach { println("  $channel <- $it") }
                messenger.sent(channel).clear()
            }
        }
        for (call in System.getProperty("calls", "").split(",").filter { it.isNotEmpty() }) {
            val answer = messenger.invokeMethod("com.telvelia/method", call.substringBefore(":"), call.substringAfter(":", "").ifEmpty { null })
            println("$call -> $answer")
            looper.idle()
            printSent()
        }
        looper.idleFor(Duration.ofMillis(BlePenStreamManager.SCAN_TIME_MS))
        println("after the scan time:")
        printSent()
    }
}
