// Stand-in for the pen SDK's stream callback: what the pen reports.
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.CoordinateInfo;

/**
 * Pen reports; the manager stub stores this on a successful connect but never calls it.
 */
public abstract class BlePenStreamCallback {
    public abstract void onRemainBatteryAndMemory(int batteryPercent, int memoryPercent, int memoryByteNum);

    public abstract void onCoordDraw(CoordinateInfo coordinateInfo);

    public abstract void onCoordError(int totalDot, int totalError, int downError, int upError);

    public abstract void onPenFlashInfo(int totleFlashCount, int usedFlashCount);

    public abstract void onStartReceiveOfflineData();

    public abstract void onEndReceiveOfflineData();

    public abstract void onWarnActiveReport(int code, int statusNum);

    public abstract void onVersionNumber(String hardVersion, String softVersion, String syncNum);

    public abstract void onPenTimeOrPenOffTime(int mode, long timeValue);

    public abstract void onPenCooordMode(int mode, String modeMessage);
}
