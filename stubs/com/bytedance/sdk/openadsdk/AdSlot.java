/*
 * Stand-in for the Pangle ad SDK's ad request (the SDK is not here): code id and accepted image size.
 */
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    private String codeId;
    private int width;
    private int height;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }
        public Builder setImageAcceptedSize(int width, int height) { slot.width = width; slot.height = height; return this; }
        public AdSlot build() { return slot; }
    }
}
