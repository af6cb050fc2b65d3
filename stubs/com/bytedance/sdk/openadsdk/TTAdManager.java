/*
 * Stand-in for the Pangle ad SDK's ad manager (the SDK is not here): no version until init, and the
 * ad loader.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdConfig config;

    public String getSDKVersion() {
        return config == null ? null : "stand-in";
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
