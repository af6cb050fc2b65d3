package org.galvivo.foundation.apphost;

import android.app.Application;

/**
 * Gets the activities' lifecycle events, once added through AppHost.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
