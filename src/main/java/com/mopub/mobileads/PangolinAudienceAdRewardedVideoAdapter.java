/*
 * Loads Pangolin reward videos and shows them as MoPub rewarded ads, along the same path as the
 * interstitial adapter: initialize the shared SDK, get the cached TTAdNative, read the codeId
 * extra and request a screen-sized ad. A loaded ad is still held after show, so hasVideoAvailable
 * keeps returning true until onInvalidate clears it. When the video completes, MoPub receives a
 * successful reward. The SDK's reward-verify and skip callbacks are not passed on, and playback
 * errors reach MoPub as show failures.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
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

public class PangolinAudienceAdRewardedVideoAdapter extends BaseAd
        implements
                TTAdNative.RewardVideoAdListener,
                TTRewardVideoAd.RewardAdInteractionListener {

    /**
     * Extras key that holds the Pangolin slot id.
     */
    private static final String CODE_ID_KEY = "codeId";

    /**
     * Set by onRewardVideoAdLoad and cleared only in onInvalidate; show leaves it in place.
     */
    @Nullable
    private TTRewardVideoAd _rewardedVideo = null;
    @Nullable
    private String _codeId = null;

    /**
     * Lifecycle hooks that do nothing, with one static instance shared by all rewarded adapters.
     */
    private static LifecycleListener lifecycleListener = new LifecycleListener() {
        @Override
        public void onCreate(@NonNull Activity activity) {}
        @Override
        public void onStart(@NonNull Activity activity) {}
        @Override
        public void onPause(@NonNull Activity activity) {}
        @Override
        public void onResume(@NonNull Activity activity) {}
        @Override
        public void onRestart(@NonNull Activity activity) {}
        @Override
        public void onStop(@NonNull Activity activity) {}
        @Override
        public void onDestroy(@NonNull Activity activity) {}
        @Override
        public void onBackPressed(@NonNull Activity activity) {}
    };

    @Override
    protected void onInvalidate() {
        if(_rewardedVideo != null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "Performing cleanup tasks...");
            _rewardedVideo = null;
        }
    }

    @Override
    protected @Nullable LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // No id exists until load has read a non-null codeId extra.
        if(_codeId == null) {
            return "";
        }
        return _codeId;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception {
        // Init does nothing after the first success, and the false result does not depend on
        // whether this call did the initializing.
        PangolinAudienceAdAdapter.getInstance().initializeSdkIfRequired(launcherActivity);
        return false;
    }

    @Override
    protected void load(@NonNull Context context, @NonNull AdData adData) throws Exception {
        // The main activity is used, not the passed context. This only matters if this call is the
        // first to create the cached TTAdNative.
        TTAdNative adNative = PangolinAudienceAdAdapter.getInstance().getAdNative(MoPubUtils.getMainActivity());
        if(adNative == null) {
            if(mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }
        _codeId = adData.getExtras().get(CODE_ID_KEY);
        // A missing or empty slot id is reported as a server error. _codeId has already been
        // overwritten, so getAdNetworkId reflects this failed load.
        if(_codeId == null || _codeId.isEmpty()) {
            if(mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.SERVER_ERROR);
            }
            return;
        }
        Point size = PangolinAudienceAdAdapter.getScreenSize();
        adNative.loadRewardVideoAd(
                new AdSlot.Builder()
                        .setCodeId(_codeId)
                        .setImageAcceptedSize(size.x, size.y)  // @todo: Validate landscape or portrait mode.
                        .build(),
                this);
    }

    @Override
    protected void show() {
        if(_rewardedVideo == null) {
            // Showing without a loaded ad is reported as a no-fill show failure rather than
            // returning silently.
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, PangolinAudienceAdAdapter.NETWORK_NAME, MoPubErrorCode.NETWORK_NO_FILL);
            if(mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
            return;
        }
        // The listener is attached just before display so that the show, click, close, completion
        // and error callbacks below reach this adapter.
        _rewardedVideo.setRewardAdInteractionListener(this);
        _rewardedVideo.showRewardVideoAd(MoPubUtils.getMainActivity());
    }

    /**
     * Only checks that an ad was loaded, so an ad still counts as available after it has been
     * shown.
     */
    protected boolean hasVideoAvailable() {
        return _rewardedVideo != null;
    }

    @Override
    public void onError(int code, String message) {
        MoPubErrorCode errorCode = PangolinAudienceAdAdapter.mapErrorCode(code);
        MoPubLog.log(
                MoPubLog.AdapterLogEvent.LOAD_FAILED,
                PangolinAudienceAdAdapter.NETWORK_NAME,
                "Loading Rewarded Video creative encountered an error: " + errorCode.toString() +
                        ", error message: " + message
        );
        // Load errors carry the code from mapErrorCode, and the SDK message goes only to the log.
        if(mLoadListener != null) {
            mLoadListener.onAdLoadFailed(errorCode);
        }
    }

    @Override
    public void onRewardVideoCached() {
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd rewardedVideo) {
        // A null ad object is treated as no fill.
        if(rewardedVideo == null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, PangolinAudienceAdAdapter.NETWORK_NAME);
            if(mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
            }
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, PangolinAudienceAdAdapter.NETWORK_NAME);
        _rewardedVideo = rewardedVideo;
        if(mLoadListener != null) {
            mLoadListener.onAdLoaded();
        }
    }

    @Override
    public void onAdShow() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "rewarded video show");
        mInteractionListener.onAdShown();
        mInteractionListener.onAdImpression();
    }

    @Override
    public void onAdVideoBarClick() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "rewarded video clicked");
        mInteractionListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "rewarded video closed");
        mInteractionListener.onAdDismissed();
    }

    @Override
    public void onVideoComplete() {
        if(mInteractionListener == null) {
            return;
        }
        // The reward is built from fixed values, so the name and amount passed to onRewardVerify
        // never reach MoPub.
        MoPubReward reward = MoPubReward.success("", 0);
        mInteractionListener.onAdComplete(reward);
    }

    @Override
    public void onVideoError() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "rewarded video error");
        // Playback errors after the load are reported through the interaction listener, not the
        // load listener.
        mInteractionListener.onAdFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onRewardVerify(boolean verify, int amount, String name) {
    }

    /**
     * Skipping reports nothing to MoPub, and only onVideoComplete grants the reward.
     */
    @Override
    public void onSkippedVideo() {
    }
}
