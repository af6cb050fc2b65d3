/*
 * Stand-in for the Pangle ad SDK (its SDK and ad servers are not here): init records the config, and
 * the ad manager reports a version only after init.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static final TTAdManager adManager = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
        adManager.config = config;
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
