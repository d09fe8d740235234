// Stand-in for the pen SDK's point: the fields MainActivity reads. pageAddress is in PageUtil's
// "a.b.c.d" form.
package com.minobex.blepenlib.data;

public class CoordinateInfo {
    public int state;
    public String pageAddress;
    public int coordX;
    public int coordY;
    public int coordForce;
    public int strokeNum;
    public long time;
    public int coordMode;
    public boolean offline;
    public int totalSize;
    public int receiveSize;
}
