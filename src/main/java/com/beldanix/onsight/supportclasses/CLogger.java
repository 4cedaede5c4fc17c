package com.beldanix.onsight.supportclasses;

import android.util.Log;

/**
 * The app's logger: writes to android.util.Log, under TAG when no tag is given.
 */
public class CLogger {
    public static final String TAG = "CLogger";

    public static void Error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void Error(String msg) {
        Log.e(TAG, msg);
    }

    public static void Warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
