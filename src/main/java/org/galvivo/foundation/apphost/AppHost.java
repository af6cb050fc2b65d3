package org.galvivo.foundation.apphost;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvivo.foundation.Log;
import org.galvivo.foundation.callbacks.UnityBooleanCallback;
import org.galvivo.foundation.callbacks.UnityInt32Callback;
import org.galvivo.foundation.callbacks.UnityJsonCallback;
import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.galvivo.foundation.callbacks.UnityVoidCallback;

/**
 * The host of the application.
 */
public final class AppHost {

    public static WeakReference<Activity> currentActivity;
    public static Application application;
    public static boolean inUnityPlayer;
    public static AtomicInteger requestCodeCounter = new AtomicInteger(1024);
    public static ActivityLifecycleDispatcher activityLifecycleDispatcher;
    public static SynchronizationContext unitySyncContext = null;
    public static SynchronizationContext mainSyncContext = null;
    public static String encodedApplicationPublicKey = null;

    /**
     * Get current activity object or null.
     */
    @Nullable
    public static Activity getCurrentActivity() {
        // The field is copied to a local first, so a concurrent setCurrentActivity cannot clear it
        // between the null check and get(). get() also returns null once the activity has been
        // collected.
        WeakReference<Activity> currentActivity = AppHost.currentActivity;
        return (currentActivity != null) ? currentActivity.get() : null;
    }

    /**
     * Determine whether you have been granted a particular permission.
     *
     * @param permission The name of the permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int checkSelfPermission(@NonNull String permission) {
        // This uses the application context, so it works without a current activity.
        // Context.checkSelfPermission exists only from API 23, so callers must check the SDK level
        // first.
        return getApplicationContext().checkSelfPermission(permission);
    }

    /**
     * Get activity lifecycle dispatcher.
     */
    @NonNull
    public static ActivityLifecycleDispatcher getActivityLifecycleDispatcher() {
        // This returns whatever was last assigned to activityLifecycleDispatcher, which can be
        // null.
        return activityLifecycleDispatcher;
    }

    /**
     * Get application's context.
     */
    @NonNull
    public static Context getApplicationContext() {
        // This throws if application has not been set; isInitialized() reports whether it has.
        return application.getApplicationContext();
    }

    /**
     * Get application public key.
     */
    @Nullable
    public static String getApplicationPublicKey() {
        // The encoded form is read as a two-digit segment count, then one four-character header
        // per segment, then all segment texts back to back. Each header holds a two-digit target
        // position and a two-digit length. Any bad digit, short string or position outside the
        // count throws, is caught below, and yields null.
        if (encodedApplicationPublicKey != null && !encodedApplicationPublicKey.isEmpty()) {
            try {
                int saltLength = Integer.parseInt(encodedApplicationPublicKey.substring(0, 2));
                int[] saltIndexes = new int[saltLength + 1];
                String[] saltValues = new String[saltLength];

                // Segment texts start right after the headers. For example, with a count of 2, the
                // headers fill characters 2 to 9 and the first text starts at character 10.
                int publicKeyIndex = saltLength * 4 + 2;
                for (int saltIndex = 0; saltIndex < saltLength; ++saltIndex) {
                    int offset = saltIndex * 4 + 2;
                    saltIndexes[saltIndex] = Integer.parseInt(encodedApplicationPublicKey.substring(offset, offset + 2));

                    int saltValueLength = Integer.parseInt(encodedApplicationPublicKey.substring(offset + 2, offset + 4));
                    int derOffset = saltIndexes[saltIndex];
                    // Segments are stored by their target position, not by their reading order.
                    // For example, "02" + "0103" + "0002" + "abc" + "de" puts "abc" in slot 1 and
                    // "de" in slot 0, and the result is "deabc".
                    saltValues[derOffset] = encodedApplicationPublicKey.substring(publicKeyIndex, publicKeyIndex + saltValueLength);
                    publicKeyIndex += saltValueLength;
                }

                StringBuilder stringBuilder = new StringBuilder();
                // A count of "00" skips both loops and returns an empty string rather than null.
                for (int saltIndex = 0; saltIndex < saltLength; ++saltIndex) {
                    String saltValue = saltValues[saltIndex];
                    stringBuilder.append(saltValue);
                }

                return stringBuilder.toString();
            } catch (Throwable exc) {
                Log.e("org.galvivo.foundation.apphost.AppHost", "Failed to get the application public key.");
                return null;
            }
        } else {
            Log.d("org.galvivo.foundation.apphost.AppHost", "There is no application public key.");
            return null;
        }
    }

    /**
     * Get main thread synchronization context.
     */
    @NonNull
    public static SynchronizationContext getMainSyncContext() {
        // This stays null until run() has succeeded.
        return mainSyncContext;
    }

    /**
     * Get application's package name.
     */
    @NonNull
    public static String getPackageName() {
        // This throws if application has not been set.
        return application.getPackageName();
    }

    /**
     * Get unique request code.
     */
    public static int getUniqueRequestCode() {
        // The counter is atomic, so concurrent callers each get a different code. Codes start at
        // 1024 and become negative after passing Integer.MAX_VALUE.
        return requestCodeCounter.getAndIncrement();
    }

    /**
     * Get Unity game thread synchronization context.
     */
    @NonNull
    public static SynchronizationContext getUnitySyncContext() {
        // This stays null until run() has succeeded. Every invokeUnityCallback and
        // postToUnityThread call depends on it being set first.
        return unitySyncContext;
    }

    /**
     * Invoke Unity Callback.
     */
    public static void invokeUnityCallback(@Nullable UnityVoidCallback unityCallback) {
        // A null callback is ignored, and nothing is posted.
        if (unityCallback == null)
            return;

        AppHost.getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                unityCallback.onComplete();
            }
        });
    }

    /**
     * Invoke Unity Callback.
     */
    public static void invokeUnityCallback(@Nullable final UnityBooleanCallback unityCallback, final boolean result) {
        if (unityCallback == null)
            return;

        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                unityCallback.onComplete(result);
            }
        });
    }

    /**
     * Invoke Unity Callback.
     */
    public static void invokeUnityCallback(@Nullable final UnityInt32Callback unityCallback, final int response) {
        if (unityCallback == null)
            return;

        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                unityCallback.onComplete(response);
            }
        });
    }

    /**
     * Invoke Unity Callback.
     */
    public static void invokeUnityCallback(@Nullable final UnityStringCallback unityCallback, @Nullable final String response) {
        if (unityCallback == null)
            return;

        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                // A null response is delivered to Unity as an empty string.
                unityCallback.onComplete(response != null ? response : "");
            }
        });
    }

    /**
     * Invoke Unity Callback.
     */
    public static void invokeUnityCallback(@Nullable final UnityJsonCallback unityCallback, @Nullable final JsonObject response) {
        if (unityCallback == null)
            return;

        getUnitySyncContext().post(new Runnable() {
            @Override
            public void run() {
                // A null object is delivered to Unity as an empty string.
                unityCallback.onComplete(response != null ? response.toString() : "");
            }
        });
    }

    /**
     * Returns true if the application has been set.
     */
    public static boolean isInitialized() {
        return application != null;
    }

    /**
     * Return true if this is running within the unity player.
     */
    public static boolean isUnityPlayer() {
        return inUnityPlayer;
    }

    /**
     * Open current application settings.
     */
    public static void openApplicationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // This builds a "package:" URI for the app's own details screen in system settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);

        // If there is no current activity, this only logs an error and the settings screen does
        // not open.
        AppHost.startActivity(intent);
    }

    /**
     * Posts the specified action to the Unity thread.
     *
     * @param runnable the action to run on the Unity thread
     */
    public static void postToUnityThread(@Nullable final Runnable runnable) {
        if (runnable == null)
            return;

        // The runnable is queued on the Unity looper and does not run synchronously. A null
        // runnable is ignored.
        AppHost.getUnitySyncContext().post(runnable);
    }

    /**
     * Requests permissions to be granted to this application.
     *
     * @param requestCode The request code for launching the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(int requestCode, @NonNull String[] permissions, @Nullable PermissionsResultListener resultListener) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Log.e("org.galvivo.foundation.apphost.AppHost", "Unable to request permissions because main activity doesn't exist.");

            // With no activity to ask, the listener is still answered once, with one entry of 255
            // per requested permission.
            if (resultListener != null) {
                int[] grantResults = new int[permissions.length];
                Arrays.fill(grantResults, 255);
                resultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            return;
        }

        ProxyActivity.requestPermissions(currentActivity, requestCode, permissions, resultListener);
    }

    /**
     * Requests permissions to be granted to this application.
     *
     * @param permissions    The requested permissions.
     * @param resultListener The listener informing the caller the result.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(@NonNull String[] permissions, @Nullable PermissionsResultListener resultListener) {
        // Each call gets a new request code, so results of concurrent requests can be told apart.
        int uniqueRequestCode = getUniqueRequestCode();
        requestPermissions(uniqueRequestCode, permissions, resultListener);
    }

    /**
     * Always returns false.
     */
    public static boolean isRunning() {
        return false;
    }

    /**
     * Start host from the main UI thread, and the game thread of Unity player.
     */
    public static void run() {
        // isRunning() always returns false, so this never returns early, and every call builds
        // both contexts again.
        if (isRunning())
            return;

        // application must be set before run(), because later calls dereference it.
        if (!isInitialized())
            throw new RuntimeException("Failed to run AppHost. It should first be initialized.");

        Looper mainLooper = Looper.getMainLooper();
        // Looper.myLooper() is the looper of the calling thread, so run() must be called on the
        // Unity game thread, and that thread must already have a looper.
        Looper unityLooper = Looper.myLooper();

        if (mainLooper != null && unityLooper != null) {
            mainSyncContext = new SynchronizationContext(mainLooper);
            unitySyncContext = new SynchronizationContext(unityLooper);
        } else {
            throw new RuntimeException("Failed to run AppHost. Main looper or Unity looper has not been defined.");
        }
    }

    /**
     * Set encoded application public key.
     */
    public static void setEncodedApplicationPublicKey(@Nullable String encodedApplicationPublicKey) {
        AppHost.encodedApplicationPublicKey = encodedApplicationPublicKey;
    }

    /**
     * Gets whether you should show UI with rationale for requesting a permission.
     *
     * @param permission A permission your app wants to request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        Activity currentActivity = getCurrentActivity();
        // Returns false when there is no current activity.
        return currentActivity != null && currentActivity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Start a new activity.
     *
     * @param intent The description of the activity to start.
     */
    public static void startActivity(@NonNull Intent intent) {
        startActivity(intent, null);
    }

    /**
     * Start a new activity.
     *
     * @param intent  The description of the activity to start.
     * @param options Additional options for how the Activity should be started.
     */
    public static void startActivity(@NonNull Intent intent, @Nullable Bundle options) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // Without a current activity, the intent is dropped and only an error is logged.
            currentActivity.startActivity(intent, options);
        } else {
            Log.e("org.galvivo.foundation.apphost.AppHost", "Unable to start new activity because main activity doesn't exist.");
        }
    }

    /**
     * Unity send message to the GameObject.
     *
     * @param targetName     The GameObject name.
     * @param targetFunction The function name within target GameObject.
     */
    public static void unitySendMessage(@NonNull String targetName, @NonNull String targetFunction) {
        unitySendMessage(targetName, targetFunction, null);
    }

    /**
     * Unity send message to the GameObject.
     *
     * @param targetName     The GameObject name.
     * @param targetFunction The function name within target GameObject.
     * @param message        A parameter passed to the called function
     */
    public static void unitySendMessage(@NonNull String targetName, @NonNull String targetFunction, @Nullable String message) {
        // A null message is sent as an empty string.
        if (message == null)
            message = "";

        // The call is logged even when the Unity player is absent, which leaves a trace of the
        // message.
        Log.d("org.galvivo.foundation.apphost.AppHost", "Call '%s.%s(\"%s\")'", targetName, targetFunction, message);

        // Outside the Unity player, UnityPlayer is never called.
        if (!AppHost.isUnityPlayer())
            return;

        UnityPlayer.UnitySendMessage(targetName, targetFunction, message);
    }

    /**
     * Add activity lifecycle listener.
     */
    public void addActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        // The listener is added to the shared static dispatcher, not to any state of this
        // instance.
        activityLifecycleDispatcher.addActivityLifecycleListener(listener);
    }

    /**
     * Add activity lifecycle listener.
     */
    public void addActivityLifecycleListener(@NonNull ActivityLifecycleListener listener, boolean immediately) {
        activityLifecycleDispatcher.addActivityLifecycleListener(listener, immediately);
    }

    /**
     * Remove activity lifecycle listener.
     *
     * @param listener The {@link ActivityLifecycleListener} to remove.
     */
    public void removeActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        // The listener is removed from the shared static dispatcher, not from any state of this
        // instance.
        activityLifecycleDispatcher.removeActivityLifecycleListener(listener);
    }

    /**
     * Remove activity lifecycle listener.
     *
     * @param listener The {@link ActivityLifecycleListener} to remove.
     */
    public void removeActivityLifecycleListener(@NonNull ActivityLifecycleListener listener, boolean immediately) {
        activityLifecycleDispatcher.removeActivityLifecycleListener(listener, immediately);
    }

    /**
     * Sets the current activity.
     *
     * @param activity The current activity or null.
     */
    public static void setCurrentActivity(@Nullable Activity activity) {
        if (activity == null)
            currentActivity = null;
        else
            currentActivity = new WeakReference<>(activity);
    }

    /**
     * Start activity for result.
     *
     * @param intent         The description of the activity to start.
     * @param resultListener The result listener.
     */
    public static void startActivityForResult(@NonNull Intent intent, @Nullable ActivityResultListener resultListener) {
        startActivityForResult(intent, null, resultListener);
    }

    /**
     * Start activity for result.
     *
     * @param intent         The description of the activity to start.
     * @param options        Additional options for how the Activity should be started.
     * @param resultListener The result listener.
     */
    public static void startActivityForResult(@NonNull Intent intent, @Nullable Bundle options, @Nullable ActivityResultListener resultListener) {
        // Each call gets a new request code, so results of concurrent requests can be told apart.
        int uniqueRequestCode = getUniqueRequestCode();
        startActivityForResult(intent, uniqueRequestCode, options, resultListener);
    }

    /**
     * Start activity for result.
     *
     * @param intent         The description of the activity to start.
     * @param requestCode    Code number for method-‐specific identification.
     * @param resultListener The result listener.
     */
    public static void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable ActivityResultListener resultListener) {
        startActivityForResult(intent, requestCode, null, resultListener);
    }

    /**
     * Start activity for result.
     *
     * @param intent         The description of the activity to start.
     * @param requestCode    Code number for method-‐specific identification.
     * @param options        Additional options for how the Activity should be started.
     * @param resultListener The result listener.
     */
    public static void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable Bundle options, @Nullable ActivityResultListener resultListener) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Log.e("org.galvivo.foundation.apphost.AppHost", "Unable to start new activity because main activity doesn't exist.");

            // With no activity, the listener still gets exactly one answer: RESULT_CANCELED with
            // null data.
            if (resultListener != null)
                resultListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);

            return;
        }

        ProxyActivity.startActivityForResult(currentActivity, intent, requestCode, options, resultListener);
    }
}
