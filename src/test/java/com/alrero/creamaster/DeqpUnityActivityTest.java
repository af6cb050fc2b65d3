/*
 * Robolectric tests for the launcher activity. It rewrites the "unity" extra of its own intent:
 * every graphics override flag is dropped and a single -force-gles or -force-vulkan is appended.
 * It also logs a touch before the view receives it. The choice of Vulkan depends on a device
 * feature level, read through the package manager shadow below, and on the SDK level. Each test
 * launches the activity from the manifest's launch intent and reads back the rewritten extra.
 */
package com.alrero.creamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeqpUnityActivityTest.VersionedSystemFeatures.class)
public class DeqpUnityActivityTest {

    /** The device's part that Robolectric lacks: a feature is had at a version when it is available at that version or above. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class VersionedSystemFeatures extends ShadowApplicationPackageManager {
        /**
         * Answers true when any added feature with that name has a version at or above the one
         * asked for; for example, an added version 5 satisfies a query for 3 but not one for 6. A
         * null feature array counts as empty.
         */
        @Implementation
        @Override
        protected boolean hasSystemFeature(String name, int version) {
            FeatureInfo[] features = getSystemAvailableFeatures();
            for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features)
                if (name.equals(feature.name) && feature.version >= version)
                    return true;
            return false;
        }
    }

    /** Launches the manifest's launcher activity with the given Unity command line. */
    static DeqpUnityActivity launch(String unity) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The extra is only added when non-null, so a null argument tests a launch with no extra
        // at all.
        if (unity != null)
            intent.putExtra("unity", unity);
        return Robolectric.buildActivity(DeqpUnityActivity.class, intent).setup().get();
    }

    private static String unityCommandLine(String unity) {
        DeqpUnityActivity activity = launch(unity);
        // Also checks that the Unity player's current activity is the one just launched.
        assertTrue(UnityPlayer.currentActivity == activity);
        return activity.getIntent().getStringExtra("unity");
    }

    private static void deqpLevel(int version) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = "android.software.vulkan.deqp.level";
        feature.version = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
    }

    @Test
    public void launchWithoutDeqpLevelForcesGles() {
        // The removed token leaves both of its spaces behind, which gives the double space, and
        // the chosen flag is appended after a single space.
        assertEquals("-a  -b -force-gles", unityCommandLine("-a -force-gles30 -b"));
    }

    @Test
    public void launchWithDeqpLevelForcesVulkan() {
        deqpLevel(0x07E80301);
        assertEquals("-a  -b -force-vulkan", unityCommandLine("-a -force-gles30 -b"));
    }

    @Test
    public void graphicsFlagRules() {
        // Each override form goes; tokens that only contain one stay.
        assertEquals("-a -force-gles", unityCommandLine(
                "-force-vulkan -force-gles -force-gles20 -force-gles31 -force-gles31aep -force-gles32 -a"));
        assertEquals("x-force-vulkan -force-gles30x -force-gles", unityCommandLine("x-force-vulkan -force-gles30x"));
        // An empty or missing command line becomes the flag alone, with no leading space.
        assertEquals("-force-gles", unityCommandLine(""));
        assertEquals("-force-gles", unityCommandLine(null));

        // 0x07E80228 is below 0x07E80301, which gave Vulkan in the test above, and here GLES
        // stays.
        deqpLevel(0x07E80228);
        assertEquals("-force-gles", unityCommandLine(null));
        deqpLevel(0x07E90101);
        int sdk = Build.VERSION.SDK_INT;
        // With 0x07E90101 present, SDK level 29 still gives GLES while the test's default level
        // gives Vulkan, so the feature level and the SDK level both decide; the finally block
        // restores SDK_INT for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertEquals("-force-gles", unityCommandLine(null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("-force-vulkan", unityCommandLine(null));
    }

    @Test
    public void touchGoesToDetectTouchUtilsThenToTheView() {
        DeqpUnityActivity activity = launch("-a");
        List<String> seen = new ArrayList<>();
        View view = new View(activity);
        view.setOnTouchListener((v, event) -> {
            seen.add(ShadowLog.getLogsForTag("SafeDK").size() + " touch logged before the view");
            return true;
        });
        activity.setContentView(view);
        // Advances the main looper one second and runs whatever became due, so work posted during
        // launch and setContentView has run before the touch.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));

        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));

        String log = ShadowLog.getLogsForTag("SafeDK").get(0).msg;
        assertTrue(log, log.contains("DeqpUnityActivity") && log.contains("com.google.firebase.messaging"));
        // The view's listener found one log entry already there, so the activity logged the touch
        // before passing it on.
        assertEquals(List.of("1 touch logged before the view"), seen);
    }
}
