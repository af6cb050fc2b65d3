/*
 * Chooses the graphics API Unity starts with: strips any graphics-forcing flag from the inherited
 * command line, then appends exactly one, Vulkan when the device reports a high enough dEQP level,
 * otherwise GLES. Touches are passed to DetectTouchUtils before normal dispatch.
 */
package com.alrero.creamaster;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.regex.Pattern;

public class DeqpUnityActivity extends MessagingUnityPlayerActivity {
    // Vulkan dEQP level encoded as (year << 16) | (month << 8) | day: 2024-03-01
    private static final int MIN_DEQP = 0x07E80301;
    /**
     * The lookarounds match only whole whitespace-separated tokens, so "x-force-vulkan" or
     * "-force-gles30x" stay untouched.
     */
    private static final Pattern GRAPHICS_OVERRIDE = Pattern.compile(
        "(?<!\\S)-force-(?:vulkan|gles(?:20|30|31aep|31|32)?)(?!\\S)"
    );

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        String base = super.updateUnityCommandLineArguments(cmdLine);
        String normalized = GRAPHICS_OVERRIDE.matcher(base == null ? "" : base).replaceAll("").trim();
        // Short-circuiting skips the feature query below SDK 30, so older devices always get GLES.
        boolean vulkanDeqpAtLeastSpec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getPackageManager().hasSystemFeature("android.software.vulkan.deqp.level", MIN_DEQP);
        String selectedOverride = vulkanDeqpAtLeastSpec ? "-force-vulkan" : "-force-gles";

        Log.i("GraphicsApiPolicy", "sdk=" + Build.VERSION.SDK_INT
                + " deqpAtLeast20240301=" + vulkanDeqpAtLeastSpec
                + " selected=" + selectedOverride);

        // Example: "-a -force-gles30 -b" yields "-a  -b -force-vulkan" (inner double space kept);
        // an empty base yields just the flag.
        return normalized.isEmpty() ? selectedOverride : normalized + " " + selectedOverride;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", event);
        return super.dispatchTouchEvent(event);
    }
}
