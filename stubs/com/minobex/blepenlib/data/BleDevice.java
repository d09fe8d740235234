// Stand-in for the pen SDK's device: a pen known by its name.
package com.minobex.blepenlib.data;

public class BleDevice {
    private final String name;

    public BleDevice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
