package com.alrero.creamaster;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: the application from the manifest, then its launcher activity
 * with the Unity command line given as -Dunity=..., and prints what the Unity player was given.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        String unity = System.getProperty("unity", "-a -force-gles30 -b");
        launcher.putExtra("unity", unity);
        DeqpUnityActivity game = Robolectric.buildActivity(DeqpUnityActivity.class, launcher).setup().get();
        System.out.println(RuntimeEnvironment.getApplication().getClass().getName() + " started "
                + game.getComponentName().getClassName());
        System.out.println("Unity command line given: '" + unity + "', Unity player got: '" + game.getIntent().getStringExtra("unity") + "'");
    }
}
