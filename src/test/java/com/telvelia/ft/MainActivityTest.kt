/*
 * Drives MainActivity as the Dart side would: tests call methods on the com.telvelia/method
 * channel through the stub messenger, act as the pen through the BlePenStreamManager singleton's
 * callbacks, and compare the answer strings, the pen commands and what reached the message and
 * point channels. Since getInstance returns one static instance, start empties its lists before
 * adding pens A and B and building the activity. The helpers stack, listen and ready, then a scan,
 * then a connection to A, each clearing what it produced so a test sees only its own output.
 */
package com.telvelia.ft

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Looper
import com.minobex.blepenlib.BlePenStreamManager
import com.minobex.blepenlib.data.BleDevice
import com.minobex.blepenlib.data.CoordinateInfo
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val pen = BlePenStreamManager.getInstance()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var messenger: BinaryMessenger
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Getters, not initializers: messenger is only set in start, and reading it at construction
     * would throw.
     */
    private val messages get() = messenger.sent("com.telvelia/message")
    private val points get() = messenger.sent("com.telvelia/point")

    @Before
    fun start() {
        pen.pensInRange.clear()
        pen.commands.clear()
        pen.pensInRange += listOf(BleDevice("A"), BleDevice("B"))
        // setup runs onCreate, where the stub FlutterActivity builds the engine and calls
        // configureFlutterEngine, so what MainActivity registers there is in place before any
        // call.
        activity = controller.setup().get()
        messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    }

    /**
     * Returns the value passed to success, NOT_IMPLEMENTED, or null if the handler has not
     * answered yet.
     */
    private fun call(method: String, argument: Any? = null) = messenger.invokeMethod("com.telvelia/method", method, argument)

    /** Installs the listeners that the refused licence leaves out. */
    private fun listen() = MainActivity::class.java.getDeclaredMethod("initListener").run { isAccessible = true; invoke(activity) }

    private fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    private fun ready() {
        bluetoothOn()
        // With Bluetooth on and both permissions granted, startScan scans at once instead of
        // asking.
        shadowOf(activity.application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    }

    private fun scanned() {
        listen()
        ready()
        call("startScan")
        // idle runs the per-pen reports posted now; the delayed scan end stays pending.
        looper.idle()
        messages.clear()
    }

    private fun connectedToA() {
        scanned()
        call("connect", "A")
        // Connecting sent conn:start, conn:success and startReceiveStroke, cleared here.
        messages.clear()
        pen.commands.clear()
    }

    @Test
    fun startsWithTheManifestThemeAndTheIdsOfR() {
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        // Every field of each nested R class must resolve to type/entry; R field names use
        // underscores where resource names have dots, hence the replace.
        for (type in R::class.java.declaredClasses) for (field in type.fields) {
            val id = field.getInt(null)
            val name = activity.resources.getResourceTypeName(id) + "/" + activity.resources.getResourceEntryName(id)
            assertEquals(type.simpleName + "/" + field.name, name.replace('.', '_'))
        }
    }

    @Test
    fun refusedLicenceLeavesTheListenersOut() {
        // listen() is not called: with the licence refused, connect still answers "1" but nothing
        // is sent.
        assertEquals("1", call("connect", "A"))
        assertEquals(listOf<Any>(), messages)
    }

    @Test
    fun startScanAsksForWhatIsMissing() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // Answers: "0" with no Bluetooth, "2" with Bluetooth off after starting the enable
        // request, "1" once it asks for permissions.
        assertEquals("0", call("startScan"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        assertEquals("2", call("startScan"))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        bluetoothOn()
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true)
        assertEquals("1", call("startScan"))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), request.requestedPermissions)
        // Scan granted, connect denied: the expected list shows one toast and the scan still
        // running.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        looper.idle()
        assertEquals(listOf("toast:自Android 12开始需要打开BLUETOOTH_SCAN才可以搜索到Ble设备", "scan:A", "scan:A,B"), messages)
    }

    @Test
    fun startScanBeforeAndroid12AsksForFineLocation() {
        // Setting SDK_INT to R (API 30) takes the pre-Android-12 branch, which asks for fine
        // location only.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            bluetoothOn()
            assertEquals("1", call("startScan"))
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            looper.idle()
            assertEquals(listOf("scan:A", "scan:A,B"), messages)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
            assertEquals("1", call("startScan"))
        } finally {
            // Restores SDK_INT so the static change does not carry into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun startScanReportsEachPenThenEnds() {
        ready()
        assertEquals("1", call("startScan"))
        // Each pen's report is its own post, so the scan message grows one pen at a time.
        looper.idle()
        assertEquals(listOf("scan:A", "scan:A,B"), messages)
        // Advancing the clock by SCAN_TIME_MS fires the delayed cancelScan, which sends the end
        // message with every scanned pen.
        looper.idleFor(Duration.ofMillis(BlePenStreamManager.SCAN_TIME_MS))
        assertEquals(listOf("scan:A", "scan:A,B", "scan end:A,B"), messages)
    }

    @Test
    fun stopScanEndsTheScanAtOnce() {
        ready()
        call("startScan")
        // Runs only A's report; stopScan ends the scan before B's post runs, so the end lists A
        // alone.
        looper.runOneTask()
        assertEquals("1", call("stopScan"))
        assertEquals(listOf("scan:A", "scan end:A"), messages)
    }

    @Test
    fun connectReportsTheOutcomeAndDropsTheOldPenFirst() {
        scanned()
        assertEquals("1", call("connect", "A"))
        assertEquals(listOf("conn:start", "conn:success"), messages)
        assertEquals(listOf("startReceiveStroke"), pen.commands)
        assertEquals("true", call("isconnect"))
        messages.clear()
        call("connect", "Nope")
        // conn:dis comes before conn:start, so the old pen is dropped first; "Nope" is not in
        // range, hence conn:fail.
        assertEquals(listOf("conn:dis", "conn:start", "conn:fail"), messages)
        assertEquals("false", call("isconnect"))
    }

    @Test
    fun penInfoAndPointsNeedAConnection() {
        assertEquals("0", call("pInfo"))
        assertEquals("0", call("startReceive"))
        connectedToA()
        assertEquals("1", call("pInfo"))
        assertEquals("1", call("startReceive"))
        assertEquals(listOf("getPenInfo", "startReceiveStroke"), pen.commands)
        // Battery 80 and memory 45 are sent as "pInfo:80@#45"; the byte count is not.
        pen.streamCallback.onRemainBatteryAndMemory(80, 45, 1024)
        pen.streamCallback.onCoordDraw(CoordinateInfo().apply {
            state = 1; pageAddress = "1185.0.5.36"; coordX = 10; coordY = 20; coordForce = 300; strokeNum = 2
            time = 1700000000000; coordMode = 3; offline = true; totalSize = 5; receiveSize = 4
        })
        pen.streamCallback.onCoordError(10, 3, 1, 2)
        // Fields joined by "@#": state, page, x, y, force, stroke, time, mode, offline, total
        // size, received size.
        val point = "point:1@#1185.0.5.36@#10@#20@#300@#2@#1700000000000@#3@#true@#5@#4"
        assertEquals(listOf("pInfo:80@#45", point, "point err:totalDot=10, totalError=3, downError=1, upError=2"), messages)
        // Only points reach the point channel; the battery and error reports go to the message
        // channel alone.
        assertEquals(listOf(point), points)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, call("nosuch"))
    }

    @Test
    fun warnCode4ToastsTheReasonAndDisconnects() {
        connectedToA()
        pen.streamCallback.onWarnActiveReport(1, 0)
        // Code 1 gives one toast; code 4 gives a disconnect toast, a reason toast for status 3,
        // and ends the connection.
        pen.streamCallback.onWarnActiveReport(4, 3)
        assertEquals(listOf("toast:设备启动", "toast:断开蓝牙连接", "toast:断开蓝牙原因：电池电量过低时将主动断开蓝牙连接"), messages)
        assertEquals("false", call("isconnect"))
    }

    @Test
    fun penClockMoreThanAMinuteOffIsSetToThePhoneTime() {
        connectedToA()
        // 30 s behind sends nothing; 90 s behind sends setPenRTC with the phone time, checked to
        // within a second.
        pen.streamCallback.onPenTimeOrPenOffTime(1, System.currentTimeMillis() - 30_000)
        assertEquals(listOf<String>(), pen.commands)
        pen.streamCallback.onPenTimeOrPenOffTime(1, System.currentTimeMillis() - 90_000)
        assertTrue(abs(pen.commands.single().removePrefix("setPenRTC:").toLong() - System.currentTimeMillis()) < 1000)
    }

    @Test
    fun droppedOrDestroyedConnectionSendsConnDis() {
        connectedToA()
        // A drop not started by the app (false) still reports conn:dis, on both channels.
        pen.gattCallback.onDisConnected(false, pen.pensInRange[0])
        assertEquals(listOf("conn:dis"), messages)
        assertEquals(listOf("conn:dis"), points)
        call("connect", "A")
        messages.clear()
        // After reconnecting, destroying the activity sends conn:dis too.
        controller.destroy()
        assertEquals(listOf("conn:dis"), messages)
    }

    @Test
    fun deniedPermissionsAndRefusedBluetoothSendToasts() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // Results for codes 3 and 2 are handed in directly, with no request before them; each
        // denial toasts, as the list shows.
        activity.onRequestPermissionsResult(3, arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        activity.onRequestPermissionsResult(2, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        // Bluetooth is off, so startScan starts the enable request, which is then cancelled for
        // the third toast.
        call("startScan")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(
            listOf("toast:自Android 12开始需要蓝牙扫描权限才可以搜索到Ble设备", "toast:自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", "toast:拒绝蓝牙权限"),
            messages
        )
    }
}
