/*
 * Stand-in for the Pangle ad SDK's configuration (the SDK is not here): the app's id and name.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    public String appId;
    public String appName;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }
        public Builder appName(String appName) { config.appName = appName; return this; }
        public Builder useTextureView(boolean useTextureView) { return this; }
        public Builder debug(boolean debug) { return this; }
        public Builder supportMultiProcess(boolean supportMultiProcess) { return this; }
        public TTAdConfig build() { return config; }
    }
}
