/*
 * Stand-in for the phone's Nokia UI API. The emulator has no vibrator: the last request is kept.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int frequency;
    private static long duration;

    public static void startVibra(int freq, long time) {
        frequency = freq;
        duration = time;
    }
}
