package org.galvivo.foundation.apphost;

import android.content.Intent;

/**
 * Gets the result of AppHost.startActivityForResult.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
