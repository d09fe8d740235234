// Stand-in for the pen SDK's Bluetooth core; there is no radio and no pen. Whoever plays the pens
// fills pensInRange, reads the commands sent to the pen, and answers through streamCallback or
// gattCallback. No licence can be had here, so loadLicense always refuses.
package com.minobex.blepenlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;

import java.util.ArrayList;
import java.util.List;

public class BlePenStreamManager {
    public static final long SCAN_TIME_MS = 10000;
    private static final BlePenStreamManager INSTANCE = new BlePenStreamManager();

    public final List<BleDevice> pensInRange = new ArrayList<>();
    /** Commands sent to the pen, in order: "startReceiveStroke", "getPenInfo", "setPenRTC:time". */
    public final List<String> commands = new ArrayList<>();
    public BleGattCallback gattCallback;
    public BlePenStreamCallback streamCallback;

    private Handler scanHandler;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanned;

    public static BlePenStreamManager getInstance() {
        return INSTANCE;
    }

    public boolean loadLicense(Context context) {
        return false;
    }

    public void enableLog(boolean enable) {
    }

    /** Reports each pen in range on the main looper; onScanFinished when the scan time is over. */
    public void scan(final BleScanCallback callback) {
        scanHandler = new Handler(Looper.getMainLooper());
        scanCallback = callback;
        scanned = new ArrayList<>();
        callback.onScanStarted(true);
        for (final BleDevice pen : pensInRange) {
            scanHandler.post(() -> {
                scanned.add(pen);
                callback.onLeScan(pen);
                callback.onScanning(pen);
            });
        }
        scanHandler.postDelayed(this::cancelScan, SCAN_TIME_MS);
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        scanHandler.removeCallbacksAndMessages(null);
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        callback.onScanFinished(scanned);
    }

    public void connect(BleDevice device, BleGattCallback gattCallback, BlePenStreamCallback streamCallback) {
        if (gattCallback == null) {
            return;
        }
        this.gattCallback = gattCallback;
        gattCallback.onStartConnect();
        if (device != null && pensInRange.contains(device)) {
            this.streamCallback = streamCallback;
            gattCallback.onConnectSuccess(device);
        } else {
            gattCallback.onConnectFail(device, new BleException("no pen in range"));
        }
    }

    public void disconnect(BleDevice device) {
        if (gattCallback != null) {
            gattCallback.onDisConnected(true, device);
        }
    }

    public void startReceiveStroke() {
        commands.add("startReceiveStroke");
    }

    public void getPenInfo() {
        commands.add("getPenInfo");
    }

    public void setPenRTC(long time) {
        commands.add("setPenRTC:" + time);
    }
}
