package org.galvivo.foundation.apphost;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Runs posted actions on the thread of one looper.
 */
public final class SynchronizationContext {

    private final Handler handler;

    public SynchronizationContext(@NonNull Looper looper) {
        handler = new Handler(looper);
    }

    public void post(@NonNull Runnable runnable) {
        handler.post(runnable);
    }
}
