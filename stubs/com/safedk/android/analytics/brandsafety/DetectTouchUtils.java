/*
 * Stand-in for SafeDK's touch detection (SafeDK is not here): it logs each touch it is given.
 */
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "touch on " + activity.getClass().getSimpleName() + " for " + sdkPackage + ": " + event);
    }
}
