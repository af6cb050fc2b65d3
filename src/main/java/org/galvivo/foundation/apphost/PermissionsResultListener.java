package org.galvivo.foundation.apphost;

/**
 * Gets the result of AppHost.requestPermissions.
 */
public interface PermissionsResultListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
