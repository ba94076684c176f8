// Stand-in for the Samsung phone API (com.samsung.util), which no registry serves: the
// screen light is not supported, so on and off do nothing.
package com.samsung.util;

public class LCDLight {
    public static boolean isSupported() {
        return false;
    }

    public static void on(int duration) {
    }

    public static void off() {
    }
}
