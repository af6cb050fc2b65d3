package com.alrero.creamaster;

import android.app.Application;

import org.galvivo.foundation.apphost.ActivityLifecycleDispatcher;
import org.galvivo.foundation.apphost.AppHost;

/**
 * The app's start: sets up AppHost for the game, which runs in the Unity player.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHost.application = this;
        AppHost.inUnityPlayer = true;
        AppHost.activityLifecycleDispatcher = new ActivityLifecycleDispatcher();
        registerActivityLifecycleCallbacks(AppHost.activityLifecycleDispatcher);
    }
}
