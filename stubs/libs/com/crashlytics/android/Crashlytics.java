/*
 * Stand-in for Crashlytics, which no registry here serves: its log goes to logcat.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void log(String msg) {
        // Crashlytics itself attaches the line to the next crash report; no report is made here.
        Log.i("Crashlytics", msg);
    }
}
