package com.beldanix.onsight.iristick;

import com.beldanix.onsight.core.AndroidRenderer;

/**
 * Holds the one renderer that the headset camera reports to.
 */
public class IristickCaptureManager {
    private static final AndroidRenderer sAndroidRenderer = new AndroidRenderer();

    public static AndroidRenderer getAndroidRenderer() {
        return sAndroidRenderer;
    }
}
