/*
 * Serves TikTok full-screen video ads as MoPub interstitials. loadInterstitial checks that the SDK
 * is ready and that a "codeId" server extra is present, builds an ad slot sized to the screen and
 * requests an ad with this object as listener. The load callback stores the ad and tells MoPub;
 * showInterstitial attaches this object for interaction events, shows the ad and drops it, so each
 * load allows one show. Interaction callbacks relay close, show and click to the stored MoPub
 * listener.
 */
package com.beldavel.LLMoPubManager.tiktok;

import android.content.Context;
import android.graphics.Point;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.beldavel.LLMoPubManager.MoPubUtils;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.NO_FILL;
import static com.mopub.mobileads.MoPubErrorCode.SERVER_ERROR;

public class TikTokInterstitial extends CustomEventInterstitial implements
    TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    private static final String CODE_ID_KEY = "codeId";

    /**
     * Set only once a load request is actually sent; callbacks arriving while it is null return
     * without doing anything.
     */
    private CustomEventInterstitialListener _customEventListener = null;
    private TTFullScreenVideoAd _interstitial = null;


    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        TTAdNative adNative = TikTokAdapter.getInstance().getAdNative(context);
        // Null here means the SDK was not initialized, reported as a configuration error.
        if (null == adNative) {
            customEventListener.onInterstitialFailed(ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        String codeId = serverExtras.get(CODE_ID_KEY);
        if (null == codeId || codeId.isEmpty()) {
            // A missing or empty codeId is reported as a server error, because it comes from
            // server extras.
            customEventListener.onInterstitialFailed(SERVER_ERROR);
            return;
        }
        Point screenSize = TikTokAdapter.getScreenSize();
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize(screenSize.x, screenSize.y)
                .build();
        // Stored before the request so the load callbacks can reach it.
        _customEventListener = customEventListener;
        adNative.loadFullScreenVideoAd(slot, this);
    }

    @Override
    public void onAdClose() {
        if (null == _customEventListener) {
            return;
        }
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "interstitial closed");
        _customEventListener.onInterstitialDismissed();
    }

    @Override
    public void onAdShow() {
        if (null == _customEventListener) {
            return;
        }
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "interstitial show");
        _customEventListener.onInterstitialShown();
    }

    @Override
    public void onAdVideoBarClick() {
        if (null == _customEventListener) {
            return;
        }
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "interstitial clicked");
        _customEventListener.onInterstitialClicked();
    }

    @Override
    public void onError(int code, String message) {
        if (null == _customEventListener) {
            return;
        }
        // Every code currently maps to UNSPECIFIED, so MoPub never sees the specific TikTok code;
        // it appears only in the log text.
        final MoPubErrorCode errorCode = TikTokAdapter.mapErrorCode(code);
        MoPubLog.log(LOAD_FAILED, TikTokAdapter.NETWORK_NAME, "Loading Full Video creative encountered an error: " + errorCode.toString() + ", error message: " + message);
        _customEventListener.onInterstitialFailed(errorCode);
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        // A null ad is reported as NO_FILL.
        if (null == ad) {
            MoPubLog.log(LOAD_FAILED, TikTokAdapter.NETWORK_NAME);
            _customEventListener.onInterstitialFailed(NO_FILL);
            return;
        }
        MoPubLog.log(LOAD_SUCCESS, TikTokAdapter.NETWORK_NAME);
        _interstitial = ad;
        _customEventListener.onInterstitialLoaded();
    }

    /**
     * Caching, skip and completion events from the SDK are not forwarded to MoPub.
     */
    @Override
    public void onFullScreenVideoCached() {
    }

    @Override
    public void onSkippedVideo() {
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    protected void onInvalidate() {
        // Only drops the reference; nothing is released on the SDK object itself.
        if (null != _interstitial) {
            MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "Performing cleanup tasks...");
            _interstitial = null;
        }
    }

    @Override
    protected void showInterstitial() {
        // With no loaded ad, or after it was already shown, the call does nothing and reports no
        // failure.
        if (null == _interstitial) {
            return;
        }
        _interstitial.setFullScreenVideoAdInteractionListener(this);
        _interstitial.showFullScreenVideoAd(MoPubUtils.getMainActivity());
        // Cleared after showing, so a second show call does nothing until a new load succeeds.
        _interstitial = null;
    }
}
