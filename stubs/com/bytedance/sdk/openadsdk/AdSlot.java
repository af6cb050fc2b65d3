/*
 * Stand-in for the Pangle ad SDK's ad request (the SDK is not here): nothing here reads it.
 */
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    public static class Builder {
        public Builder setCodeId(String codeId) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public AdSlot build() { return new AdSlot(); }
    }
}
