package com.iristick.smartglass.support.app;

import com.iristick.smartglass.core.Headset;

/**
 * Stand-in for the headset SDK's app support, which can't be had here: it hands out the connected
 * headset. There is none until connectHeadset, the user plugging the glasses in.
 */
public class IristickApp {
    private static volatile Headset sHeadset;

    public static Headset getHeadset() {
        return sHeadset;
    }

    public static Headset connectHeadset() {
        sHeadset = new Headset();
        return sHeadset;
    }

    public static void disconnectHeadset() {
        sHeadset = null;
    }
}
