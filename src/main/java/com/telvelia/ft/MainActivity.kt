/*
 * Connects a Flutter UI to a Bluetooth pen over three channels: a method channel takes commands
 * from Dart, and two string message channels push events back. Commands enter through the handler
 * set in configureFlutterEngine and go to small methods that call the BlePenStreamManager
 * singleton. startScan first checks the adapter and permissions, and scanning may begin later in
 * onRequestPermissionsResult. Results arrive asynchronously through the callbacks built in
 * initListener, which update isConnected and bleDeviceList; the command methods read that shared
 * state. configureFlutterEngine must run first, because it creates the channels and the callbacks.
 */
package com.telvelia.ft

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.minobex.blepenlib.BlePenStreamManager
import com.minobex.blepenlib.callback.BleGattCallback
import com.minobex.blepenlib.callback.BlePenStreamCallback
import com.minobex.blepenlib.callback.BleScanCallback
import com.minobex.blepenlib.data.BleDevice
import com.minobex.blepenlib.data.CoordinateInfo
import com.minobex.blepenlib.exception.BleException
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StringCodec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FlutterActivity(){

    val TAG="MainActivity_tag"
    /**
     * Carries every kind of event as "prefix:payload" strings (toast, scan, conn, pInfo, point).
     * Sending before configureFlutterEngine assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageChannel: BasicMessageChannel<String?>
    /**
     * Receives only coordinate points and the "conn:dis" message, so a Dart listener on it alone
     * still learns when the pen drops.
     */
    private lateinit var pointChannel: BasicMessageChannel<String?>
    private val CHANNEL_POINT = "com.telvelia/point"
    private val CHANNEL_MESSAGE = "com.telvelia/message"
    private val CHANNEL_METHOD = "com.telvelia/method"
    private var mContext: Context? = null
    /**
     * These stay null until initListener runs, which happens only when loadLicense succeeds.
     * connect passes them to the library either way.
     */
    private var mBlePenStreamCallback: BlePenStreamCallback? = null
    private var mBleGattCallback: BleGattCallback? = null
    /**
     * Set by connect to the chosen list entry, then replaced in onConnectSuccess by the device the
     * library reports. It is what disconnect is called with.
     */
    private var mBleDevice: BleDevice? = null

    /**
     * Read only in the pen-time callback.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * The request codes tell onActivityResult and onRequestPermissionsResult which request is
     * being answered, so they must stay distinct. The location code is shared by both
     * pre-Android-12 branches.
     */
    private val REQUEST_OPEN_BT_CODE = 0x4
    private val REQUEST_CODE_PERMISSION_LOCATION:Int = 2
    private val REQUEST_CODE_PERMISSION_BLUTOOTH:Int = 3

    /**
     * Set true only in onConnectSuccess and cleared on connect failure, on disconnect and on
     * warning code 4. startReceive, getpInfo, connect and onDestroy all branch on it.
     */
    private var isConnected = false
    /**
     * Holds the devices seen in the current scan and is cleared when a new scan starts. connect
     * looks names up here, so a device can only be chosen after the current scan has reported it.
     */
    private val bleDeviceList = mutableListOf<BleDevice>()



    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
         // Both message channels use StringCodec, so the Dart side must open the same channel
         // names with a string codec.
         messageChannel = BasicMessageChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_MESSAGE,
            StringCodec.INSTANCE
        )
          pointChannel = BasicMessageChannel(
              flutterEngine.dartExecutor.binaryMessenger,
              CHANNEL_POINT,
              StringCodec.INSTANCE
          )

        // Each command is answered with a string. In most commands "1" means the request was
        // issued and "0" means it was refused, while isconnect returns "true" or "false". Unknown
        // method names get notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_METHOD).setMethodCallHandler { call, result ->
            // 当从Flutter调用时，在这里处理方法
            when (call.method) {

                "startScan"->{
                   startScan(result)
                }
                "isconnect"->{
                    isconnect(result)
                }
                "pInfo"->{
                    getpInfo(result)
                }
                "startReceive"->{
                    startReceive(result)
                }
                "connect"->{
                    // call.arguments is the device name sent from Dart and must be a String, or
                    // the cast in connect throws.
                    connect(result,call.arguments)
                }
                "stopScan"->{
                    stopScan(result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
        // Runs after both channels are assigned, so the callbacks it creates can send on them
        // immediately.
        initStart();

    }

    private fun  initStart(){
        mContext = this;
        // Everything else depends on this result: when it is false no callbacks are created and
        // library logging stays off.
        val isSuccess: Boolean = BlePenStreamManager.getInstance().loadLicense(mContext)

        if (isSuccess) {
            BlePenStreamManager.getInstance().enableLog(true);
            initListener()
        }

    }
    /**
     * Replies "0" without calling the library when not connected. onConnectSuccess already starts
     * stroke reception, so this call repeats that request.
     */
    private fun  startReceive(result:MethodChannel.Result){
        if(isConnected){
            BlePenStreamManager.getInstance().startReceiveStroke();
            result.success("1");
        }else{
            result.success("0");
        }
    }
    /**
     * The reply only reports the outcome of the adapter and permission checks. Device names arrive
     * later on messageChannel as "scan:" messages.
     */
    private fun startScan(
        result: MethodChannel.Result
    ) {
        checkPermissions(result);
    }

    private fun stopScan(
        result: MethodChannel.Result
    ) {
        // Always replies "1", whether or not a scan was running.
        BlePenStreamManager.getInstance().cancelScan();
        result.success("1");
    }

    private  fun connect( result: MethodChannel.Result, bname: Any){
        // 寻找指定名称的设备
        var selectedDevice: BleDevice? = bleDeviceList.firstOrNull { it.name == bname as String }
        // Drops the current pen first, so at most one connection is requested at a time. The reply
        // "1" means only that connecting began; the outcome comes later as a "conn:" message.
        if (mBleDevice != null && isConnected) {
            BlePenStreamManager.getInstance().disconnect(mBleDevice);
        }
        mBleDevice = selectedDevice
        BlePenStreamManager.getInstance().connect(mBleDevice, mBleGattCallback, mBlePenStreamCallback)
        result.success("1");
    }

    private  fun isconnect( result: MethodChannel.Result){
        // Unlike the other replies, this one is "true" or "false" rather than "1" or "0".
        result.success(isConnected.toString());
    }
    private  fun getpInfo( result: MethodChannel.Result){
        if( isConnected){
            // The answer arrives later through onRemainBatteryAndMemory as a "pInfo:" message.
            BlePenStreamManager.getInstance().getPenInfo();
            result.success("1");
        }else{
            result.success("0");
        }
    }

    override fun onDestroy() {
        // Disconnects before the activity is torn down, but only while a pen is known to be
        // connected.
        if (mBleDevice != null && isConnected) {
            BlePenStreamManager.getInstance().disconnect(mBleDevice);
        }
        super.onDestroy()
    }


    /**
     * 申请蓝牙权限
     */
    private fun checkPermissions(result: MethodChannel.Result) {
        // Replies "0" when there is no adapter and "2" when Bluetooth is off and the enable prompt
        // is shown. Otherwise it replies "1", whether the scan started now or a permission request
        // is pending.
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            result.success("0");
            return
        }

        if (!bluetoothAdapter.isEnabled) {
            // 没开启蓝牙就开启蓝牙
            val enableBtIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Turning Bluetooth on does not restart the scan: onActivityResult only reports
            // refusal, so Dart must call startScan again.
            startActivityForResult(enableBtIntent, REQUEST_OPEN_BT_CODE)
            result.success("2");
            return
        }

        // Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Android 9 to 11 need
        // fine location, and older versions check fine and coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//Android12蓝牙适配
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast is sent only when the system says the user has already
                // declined once; the request follows either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.BLUETOOTH_SCAN)) {
                    messageChannel.send("toast:自Android 12开始需要打开BLUETOOTH_SCAN才可以搜索到Ble设备");
                }
                ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT), REQUEST_CODE_PERMISSION_BLUTOOTH)
                result.success("1");
            } else {
                startScan()
                result.success("1");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //判断是否需要向用户解释为什么需要申请该权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    messageChannel.send("toast:自Android 9.0开始需要打开精准位置权限才可以搜索到Ble设备");
                }
                ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_PERMISSION_LOCATION)
                result.success("1");
            } else {
                startScan()
                result.success("1");
            }
        } else {
            //判断是否需要向用户解释为什么需要申请该权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    messageChannel.send("toast:自Android 6.0开始需要打开位置权限才可以搜索到Ble设备")
                }
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_PERMISSION_LOCATION)
                result.success("1");
            } else {
                startScan()
                result.success("1");
            }
        }
    }

    /**
     * 扫描ble设备
     */
    private fun startScan() {
        // A new callback is built for each scan. Because onScanStarted clears bleDeviceList,
        // devices from earlier scans can no longer be chosen by connect.
        val bleScanCallback: BleScanCallback = object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                bleDeviceList.clear()
            }

            override fun onLeScan(bleDevice: BleDevice) {
                super.onLeScan(bleDevice)
            }
            override fun onScanning(bleDevice: BleDevice) {
                // Each scanning event resends the full list so far. For example, after devices A
                // and B the message is "scan:A,B". A name that contains a comma therefore splits
                // on the Dart side.
                bleDeviceList.add(bleDevice)
                var nameList= mutableListOf<String>()
                for (device in bleDeviceList) {
                    nameList.add(device.name)
                }
                messageChannel.send("scan:${nameList.joinToString(",")}");

            }
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                var nameList= mutableListOf<String>()
                for (device in scanResultList) {
                    nameList.add(device.name)
                }
                // Built from the library's final list, not from bleDeviceList, though connect
                // still looks names up in bleDeviceList.
                messageChannel.send("scan end:${nameList.joinToString(",")}");
            }
        }
        BlePenStreamManager.getInstance().scan(bleScanCallback);
    }


    private fun initListener() {
        // Built once and reused by every connect call, so state they change, such as isConnected,
        // is shared across connections.
        mBlePenStreamCallback = object : BlePenStreamCallback() {

            override fun onRemainBatteryAndMemory(
                batteryPercent: Int, memoryPercent: Int,
                memoryByteNum: Int
            ) {
                // memoryByteNum is not forwarded. With battery 80 and memory 35 the message is
                // "pInfo:80@#35".
                messageChannel.send("pInfo:${batteryPercent}@#${memoryPercent}")
            }

            override fun onCoordDraw(coordinateInfo: CoordinateInfo) {
                // Eleven fields joined by "@#" in a fixed order: state, pageAddress, coordX,
                // coordY, coordForce, strokeNum, time, coordMode, offline, totalSize, receiveSize.
                // Dart parsers split by position, so any reordering must change both sides. The
                // same string goes to both channels.
                messageChannel.send(
                    "point:${coordinateInfo.state}@#${coordinateInfo.pageAddress}@#${coordinateInfo.coordX}@#${coordinateInfo.coordY}@#${coordinateInfo.coordForce}@#${coordinateInfo.strokeNum}@#${coordinateInfo.time}@#${coordinateInfo.coordMode}@#${coordinateInfo.offline}@#${coordinateInfo.totalSize}@#${coordinateInfo.receiveSize}"
                )
                pointChannel.send(
                    "point:${coordinateInfo.state}@#${coordinateInfo.pageAddress}@#${coordinateInfo.coordX}@#${coordinateInfo.coordY}@#${coordinateInfo.coordForce}@#${coordinateInfo.strokeNum}@#${coordinateInfo.time}@#${coordinateInfo.coordMode}@#${coordinateInfo.offline}@#${coordinateInfo.totalSize}@#${coordinateInfo.receiveSize}"
                )
            }

            override fun onCoordError(
                totalDot: Int, totalError: Int, downError: Int,
                upError: Int
            ) {
                // The payload after "point err:" is whatever CoordErrorInfo's toString produces.
                messageChannel.send(
                    "point err:"+CoordErrorInfo(totalDot, totalError, downError, upError).toString()
                )
            }

            override fun onPenFlashInfo(totleFlashCount: Int, usedFlashCount: Int) {
            }

            override fun onStartReceiveOfflineData() {
                Log.d(TAG,"onStartReceiveOfflineData: 开始接收离线数据")
            }

            override fun onEndReceiveOfflineData() {
                Log.d(TAG,"onEndReceiveOfflineData: 结束接收离线数据")

            }

            // Codes 0 and 4 also look at statusNum. Code 2 and any unlisted code send nothing.
            override fun onWarnActiveReport(code: Int, statusNum: Int) {
                when (code) {
                    0 -> {
                        when (statusNum) {
                            1 -> messageChannel.send("toast:设备boot模式");
                            2 -> messageChannel.send("toast:设备APP模式");
                            3 -> messageChannel.send("toast:需要验证密码才能使用实时模式");
                            4 -> messageChannel.send("toast:设备非密码校验模式");
                        }

                    }

                    1 -> messageChannel.send("toast:设备启动");

                    2 -> {}
                    3 -> messageChannel.send("toast:开始插入USB 充电");

                    4 -> {
                        // The pen reports its own disconnect here, so isConnected is cleared even
                        // if onDisConnected has not fired yet. A statusNum outside 0 to 5 gives an
                        // empty reason.
                        messageChannel.send("toast:断开蓝牙连接");
                        isConnected = false
                        val message: String =
                            when (statusNum) {
                                0 -> "霍尔/长按按键触发关机将主动断开蓝牙连接"
                                1 -> "触发复位将主动断开蓝牙"
                                2 -> "USB拔出触发关机将主动断开蓝牙连接"
                                3 -> "电池电量过低时将主动断开蓝牙连接"
                                4 -> "指令关机/app主动关机触发关机将主动断开蓝牙连接"
                                5 -> "超时触发关机将主动断开蓝牙连接"
                                else -> ""
                            }
                        messageChannel.send("toast:断开蓝牙原因：${message}");
                    }

                    5 -> messageChannel.send("toast:电池电量低警告：")
                    8 -> messageChannel.send("toast:存储空间警告：")
                    9 -> messageChannel.send("toast:不支持的指令：")
                }
            }

            override fun onVersionNumber(
                hardVersion: String, softVersion: String,
                syncNum: String
            ) {
                val message =
                    "hardVersion：" + hardVersion + "  softVersion:" + softVersion + "   syncNum:" + syncNum
            }

            override fun onPenTimeOrPenOffTime(mode: Int, timeValue: Long) {
                when (mode) {
                    1 -> {
                        val localTimeStamp: Long = System.currentTimeMillis()
                        // Resyncs the pen clock to the phone when the two differ by more than
                        // 60,000 ms. For example, a pen 90 s behind is reset, while one 30 s
                        // behind is left alone.
                        if (Math.abs(timeValue - localTimeStamp) > 1000 * 60) {
                            // 本地时间和笔端时间误差超过1分钟，则更新笔端时间
                            BlePenStreamManager.getInstance().setPenRTC(localTimeStamp)
                        }
                        simpleDateFormat.format(Date(timeValue))
                    }
                    2 -> {
                        // Mode 2 is only logged.
                        Log.d(TAG,"onPenTimeOrPenOffTime: "+timeValue);
                    }
                }
            }

            override fun onPenCooordMode(mode: Int, modeMessage: String) {
                 Log.d(TAG,"onPenCooordMode: "+modeMessage)
            }

        }
        mBleGattCallback = object : BleGattCallback() {
            override fun onStartConnect() {
                // The connection lifecycle reaches Dart as "conn:start", "conn:fail",
                // "conn:success" and "conn:dis".
                messageChannel.send("conn:start");
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException) {
                messageChannel.send("conn:fail");
                isConnected = false
            }

            override fun onConnectSuccess(bleDevice: BleDevice) {
                mBleDevice = bleDevice
                // Stroke reception starts as soon as the link is up, so points flow without Dart
                // calling startReceive.
                BlePenStreamManager.getInstance().startReceiveStroke()
                messageChannel.send("conn:success");
                isConnected = true
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice
            ) {
                messageChannel.send("conn:dis");
                // This is the only connection event also sent on pointChannel.
                pointChannel.send("conn:dis");
                isConnected = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_OPEN_BT_CODE) {
            // Only refusal is reported; when the user accepts, nothing happens until Dart calls
            // startScan again.
            if (resultCode != RESULT_OK) {
                messageChannel.send("toast:拒绝蓝牙权限");
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION_BLUTOOTH) {
            // Only the first grant result is checked, which for this request is BLUETOOTH_SCAN. On
            // grant the scan starts with no pending Flutter reply, and names arrive as "scan:"
            // messages.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan()
            } else {
                // Permission Denied
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.BLUETOOTH_SCAN)) {
                    messageChannel.send("toast:自Android 12开始需要蓝牙扫描权限才可以搜索到Ble设备");
                }
            }
        }

        // The request codes differ, so at most one of these two blocks runs for a given answer.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan()
            } else {
                // Permission Denied
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    messageChannel.send("toast:自Android 6.0开始需要打开位置权限才可以搜索到Ble设备");
                }
            }
        }
    }


}
