// Stand-in for the pen SDK's Bluetooth error.
package com.minobex.blepenlib.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
