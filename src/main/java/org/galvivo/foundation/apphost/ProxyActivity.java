/*
 * Routes a permission request or a start-for-result through a short-lived activity, so the result
 * can reach a plain listener object. The static methods park the listener in a static map under
 * its request code and launch this activity with the request in its extras. onCreate makes the
 * real request, and the matching result callback takes the listener out of the map, calls it and
 * finishes.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started from the given activity, it makes a permission or activity request itself, hands the
 * result to the listener and finishes.
 */
public final class ProxyActivity extends Activity {

    /**
     * Keys for the extras that carry a request from start to onCreate; a permissions array marks a
     * permission request, otherwise the nested intent and options are used.
     */
    private static final String EXTRA_REQUEST_CODE = "org.galvivo.foundation.requestCode";
    private static final String EXTRA_PERMISSIONS = "org.galvivo.foundation.permissions";
    private static final String EXTRA_INTENT = "org.galvivo.foundation.intent";
    private static final String EXTRA_OPTIONS = "org.galvivo.foundation.options";

    // Listeners cannot travel in an intent, so they wait here under their request code.
    private static final Map<Integer, Object> listeners = new ConcurrentHashMap<>();

    public static void requestPermissions(@NonNull Activity activity, int requestCode, @NonNull String[] permissions,
                                          @Nullable PermissionsResultListener resultListener) {
        start(activity, requestCode, resultListener, new Intent().putExtra(EXTRA_PERMISSIONS, permissions));
    }

    public static void startActivityForResult(@NonNull Activity activity, @NonNull Intent intent, int requestCode,
                                              @Nullable Bundle options, @Nullable ActivityResultListener resultListener) {
        start(activity, requestCode, resultListener,
                new Intent().putExtra(EXTRA_INTENT, intent).putExtra(EXTRA_OPTIONS, options));
    }

    private static void start(Activity activity, int requestCode, Object resultListener, Intent request) {
        // A null listener is not stored, and a second request with the same code replaces the
        // listener still waiting for the first one.
        if (resultListener != null)
            listeners.put(requestCode, resultListener);
        request.setClass(activity, ProxyActivity.class).putExtra(EXTRA_REQUEST_CODE, requestCode);
        activity.startActivity(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created proxy already made its request.
        if (savedInstanceState != null)
            return;

        Intent request = getIntent();
        // A missing code reads as 0.
        int requestCode = request.getIntExtra(EXTRA_REQUEST_CODE, 0);
        String[] permissions = request.getStringArrayExtra(EXTRA_PERMISSIONS);
        // Only a non-null permissions extra means a permission request; the call here is
        // Activity's own requestPermissions, whose result comes back to onRequestPermissionsResult
        // below.
        if (permissions != null)
            requestPermissions(permissions, requestCode);
        else
            startActivityForResult(request.getParcelableExtra(EXTRA_INTENT), requestCode,
                    request.getBundleExtra(EXTRA_OPTIONS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // remove, not get, so each listener runs at most once; finish follows whether or not a
        // listener was waiting.
        PermissionsResultListener listener = (PermissionsResultListener) listeners.remove(requestCode);
        if (listener != null)
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = (ActivityResultListener) listeners.remove(requestCode);
        if (listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
