package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Runs a callback on the thread chosen when it was set.
 */
public class BeldaVelCallbackProxy {

    public enum HandlerMode {
        /** The callback runs on the thread that set it, which needs a Looper. */
        SaveThread
    }

    private ILLLibSetCallback callback;
    private Handler handler;

    public void setCallback(ILLLibSetCallback callback, HandlerMode handlerMode) {
        this.callback = callback;
        handler = new Handler(Looper.myLooper());
    }

    public void OnCallback() {
        if (callback != null)
            handler.post(callback::OnCallback);
    }
}
