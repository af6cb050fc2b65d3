/*
 * Stand-in for the Pangle ad SDK's configuration (the SDK is not here): the values the app sets.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    public String appId;
    public String appName;
    public boolean useTextureView;
    public boolean debug;
    public boolean supportMultiProcess;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }
        public Builder appName(String appName) { config.appName = appName; return this; }
        public Builder useTextureView(boolean useTextureView) { config.useTextureView = useTextureView; return this; }
        public Builder debug(boolean debug) { config.debug = debug; return this; }
        public Builder supportMultiProcess(boolean supportMultiProcess) { config.supportMultiProcess = supportMultiProcess; return this; }
        public TTAdConfig build() { return config; }
    }
}
