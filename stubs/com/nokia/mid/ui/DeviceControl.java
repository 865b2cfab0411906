package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API, which no registry serves. The emulator has no vibrator, so
 * nothing happens.
 */
public class DeviceControl {

    public static void startVibra(int intensity, long duration) {
    }
}
