/*
 * Serves TikTok rewarded video ads through MoPub. checkAndInitializeSdk starts the SDK,
 * loadWithSdkInitialized checks readiness and the "codeId" extra and requests an ad, and
 * onRewardVideoAdLoad stores it. show attaches this object as interaction listener and displays
 * the ad. Every outcome is reported to MoPubRewardedVideoManager under this class and the current
 * codeId. The reward is granted when the video completes rather than through onRewardVerify, and
 * the stored ad stays set after showing until invalidation or a new load.
 */
package com.beldavel.LLMoPubManager.tiktok;

import android.app.Activity;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.beldavel.LLMoPubManager.MoPubUtils;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.NETWORK_NO_FILL;
import static com.mopub.mobileads.MoPubErrorCode.SERVER_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.UNSPECIFIED;

public class TikTokRewardedVideo extends CustomEventRewardedVideo implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {

    private static final String CODE_ID_KEY = "codeId";
    private static final String TAG = "TikTokRewardedVideo";

    private TTRewardVideoAd _rewardedVideo = null;
    /**
     * Serves as the ad network ID in every report; it stays empty until a load reads it from
     * server extras.
     */
    private String _codeId = null;


    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        // Credentials are read at SDK start-up, so they must already have been set through
        // TikTokAdapterConfiguration. Exceptions from SDK start-up propagate to the caller. The
        // method returns false on every call, whether or not this call initialized the SDK.
        TikTokAdapter.getInstance().initializeSdkIfRequired(launcherActivity);
        return false;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Before any load this yields "", so a failure reported before codeId is read carries the
        // previous load's ID or an empty one.
        return (null != _codeId) ? _codeId : "";
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    @Deprecated
    protected boolean hasVideoAvailable() {
        return null != _rewardedVideo;
    }

    @Override
    protected boolean isReady() {
        // True once an ad has loaded and not been invalidated; showing does not clear it.
        return null != _rewardedVideo;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {

        TTAdNative adNative = TikTokAdapter.getInstance().getAdNative(activity);
        if (null == adNative) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TikTokRewardedVideo.class, getAdNetworkId(), ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Kept in a field so later callbacks and reports use it as the network ID.
        _codeId = serverExtras.get(CODE_ID_KEY);
        if (null == _codeId || _codeId.isEmpty()) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TikTokRewardedVideo.class, getAdNetworkId(), SERVER_ERROR);
            return;
        }
        Point screenSize = TikTokAdapter.getScreenSize();
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(_codeId)
                .setImageAcceptedSize(screenSize.x, screenSize.y)
                .build();
        adNative.loadRewardVideoAd(slot, this);
    }

    @Override
    public void onAdClose() {
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "rewarded video closed");
        MoPubRewardedVideoManager.onRewardedVideoClosed(TikTokRewardedVideo.class, getAdNetworkId());
    }

    @Override
    public void onAdShow() {
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "rewarded video show");
        MoPubRewardedVideoManager.onRewardedVideoStarted(TikTokRewardedVideo.class, getAdNetworkId());
    }

    @Override
    public void onAdVideoBarClick() {
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "rewarded video clicked");
        MoPubRewardedVideoManager.onRewardedVideoClicked(TikTokRewardedVideo.class, getAdNetworkId());
    }

    @Override
    public void onError(int code, String message) {
        final MoPubErrorCode errorCode = TikTokAdapter.mapErrorCode(code);
        MoPubLog.log(LOAD_FAILED, TikTokAdapter.NETWORK_NAME, "Loading Rewarded Video creative encountered an error: " + errorCode.toString() + ", error message: " + message);
        // Every SDK error maps to UNSPECIFIED and is reported as a load failure.
        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TikTokRewardedVideo.class, getAdNetworkId(), errorCode);
    }

    @Override
    protected void onInvalidate() {
        if (null != _rewardedVideo) {
            MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "Performing cleanup tasks...");
            _rewardedVideo = null;
        }
    }

    /**
     * Reward verification results are ignored; the reward comes from onVideoComplete instead.
     */
    @Override
    public void onRewardVerify(boolean valid, int amount, String name) {
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        if (null == ad) {
            MoPubLog.log(LOAD_FAILED, TikTokAdapter.NETWORK_NAME);
            // A null ad is reported as NETWORK_NO_FILL.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TikTokRewardedVideo.class, getAdNetworkId(), NETWORK_NO_FILL);
            return;
        }
        MoPubLog.log(LOAD_SUCCESS, TikTokAdapter.NETWORK_NAME);
        _rewardedVideo = ad;
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(TikTokRewardedVideo.class, getAdNetworkId());
    }

    @Override
    public void onRewardVideoCached() {
    }

    @Override
    public void onSkippedVideo() {
        // Skips are only logged; MoPub receives no callback for them.
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "rewarded video skipped");
    }

    @Override
    public void onVideoComplete() {
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "rewarded video completed");
        // Each completion grants a reward with an empty label and an amount of 0.
        MoPubRewardedVideoManager.onRewardedVideoCompleted(TikTokRewardedVideo.class, getAdNetworkId(), MoPubReward.success("", 0));
    }

    @Override
    public void onVideoError() {
        MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "rewarded video error");
        // Playback failures are reported separately from load failures, as UNSPECIFIED.
        MoPubRewardedVideoManager.onRewardedVideoPlaybackError(TikTokRewardedVideo.class, getAdNetworkId(), UNSPECIFIED);
    }

    @Override
    protected void show() {
        // Showing without a loaded ad reports a playback error with NETWORK_NO_FILL instead of
        // showing nothing silently.
        if (null == _rewardedVideo) {
            MoPubLog.log(SHOW_FAILED, TikTokAdapter.NETWORK_NAME, NETWORK_NO_FILL);
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(TikTokRewardedVideo.class, getAdNetworkId(), NETWORK_NO_FILL);
            return;
        }
        _rewardedVideo.setRewardAdInteractionListener(this);
        // The stored ad is not cleared here, so isReady stays true after showing until
        // onInvalidate runs or a new load replaces it.
        _rewardedVideo.showRewardVideoAd(MoPubUtils.getMainActivity());
    }

    @Override
    @Deprecated
    protected void showVideo() {
        // Deprecated MoPub entry point that just forwards to show.
        show();
    }
}
