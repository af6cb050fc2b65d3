/*
 * Keeps AppHost's current activity in step with the activity lifecycle and passes each event on to
 * a list of listeners. GameApplication creates one instance and registers it with the application,
 * so the framework delivers every event here. A created or resumed activity becomes current before
 * the listeners hear the event, and destroying the current activity clears it. Listeners are added
 * and removed through change, which either edits the list at once or posts the edit to the main
 * looper.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the application's activity lifecycle callbacks, keeps AppHost's current activity, and
 * passes the events to the listeners added through it.
 */
public final class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write, so each loop below walks a snapshot and a listener added or removed during a
     * dispatch does not change who hears that event. Duplicates are kept, so a listener added
     * twice hears each event twice.
     */
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener is added on the main thread, after what it is doing now.
     */
    public void addActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        addActivityLifecycleListener(listener, false);
    }

    /**
     * The listener is added now if immediately is true, else on the main thread, after what it is
     * doing now.
     */
    public void addActivityLifecycleListener(@NonNull ActivityLifecycleListener listener, boolean immediately) {
        change(() -> listeners.add(listener), immediately);
    }

    public void removeActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        removeActivityLifecycleListener(listener, false);
    }

    public void removeActivityLifecycleListener(@NonNull ActivityLifecycleListener listener, boolean immediately) {
        // List.remove takes out only the first match, so a listener added twice must be removed
        // twice.
        change(() -> listeners.remove(listener), immediately);
    }

    /**
     * With immediately false the edit runs as a later main-looper message, so it is not yet
     * visible when the call returns, and a listener added from inside a callback hears nothing
     * until that message has run.
     */
    private void change(Runnable change, boolean immediately) {
        if (immediately)
            change.run();
        else
            mainHandler.post(change);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        AppHost.setCurrentActivity(activity);
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        AppHost.setCurrentActivity(activity);
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Compared by identity: if A was current, B then resumed and A is destroyed later, B stays
        // current.
        if (AppHost.getCurrentActivity() == activity)
            AppHost.setCurrentActivity(null);
        for (ActivityLifecycleListener listener : listeners)
            listener.onActivityDestroyed(activity);
    }
}
