/*
 * Loads Pangolin full-screen video ads and shows them as MoPub interstitials. MoPub calls
 * checkAndInitializeSdk and then load, which gets the shared TTAdNative, reads the codeId extra
 * and requests a screen-sized ad with this object as the load listener. The SDK answers through
 * onError or onFullScreenVideoAdLoad. A loaded ad is held until show attaches this object as the
 * interaction listener and displays the ad on the main activity. Show, click and close callbacks
 * are then passed on to MoPub's interaction listener.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.beldavel.LLMoPubManager.MoPubUtils;
import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;

public class PangolinAudienceAdInterstitialAdapter extends BaseAd
        implements
                TTAdNative.FullScreenVideoAdListener,
                TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    /**
     * Extras key under which the server supplies the Pangolin slot id.
     */
    private static final String CODE_ID_KEY = "codeId";

    /**
     * Set only by a successful load callback and cleared by show and onInvalidate, so each loaded
     * ad can be shown once.
     */
    @Nullable
    private TTFullScreenVideoAd _interstitial = null;
    @Nullable
    private String _codeId = null;

    /**
     * Every callback is empty, and one static instance serves all interstitial adapters.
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
        if(_interstitial != null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "Performing cleanup tasks...");
            _interstitial = null;
        }
    }

    @Override
    @Nullable
    protected LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Before load has read the extras, or when the extra was missing, there is no id to
        // report.
        if(_codeId == null) {
            return "";
        }
        return _codeId;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception {
        // Init runs only on the first successful call across all adapters, and the result is false
        // even when this call did the initializing.
        PangolinAudienceAdAdapter.getInstance().initializeSdkIfRequired(launcherActivity);
        return false;
    }

    @Override
    protected void load(@NonNull Context context, @NonNull AdData adData) throws Exception {
        // getAdNative returns null when the SDK flag is unset, and that case is reported as a
        // configuration error before the extras are read.
        TTAdNative adNative = PangolinAudienceAdAdapter.getInstance().getAdNative(context);
        if(adNative == null) {
            if(mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }
        _codeId = adData.getExtras().get(CODE_ID_KEY);
        if(_codeId == null || _codeId.isEmpty()) {
            if(mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.SERVER_ERROR);
            }
            return;
        }
        // The full display size in pixels is offered as the accepted creative size.
        Point size = PangolinAudienceAdAdapter.getScreenSize();
        adNative.loadFullScreenVideoAd(
                new AdSlot.Builder()
                .setCodeId(_codeId)
                .setImageAcceptedSize(size.x, size.y)  // @todo: Validate landscape or portrait mode.
                .build(),
                this);
    }

    @Override
    protected void show() {
        if(_interstitial == null) {
            return;
        }
        // Attaching the listener here routes onAdShow, onAdVideoBarClick and onAdClose to this
        // adapter. The field is then cleared, so a repeated show does nothing.
        _interstitial.setFullScreenVideoAdInteractionListener(this);
        _interstitial.showFullScreenVideoAd(MoPubUtils.getMainActivity());
        _interstitial = null;
    }

    @Override
    public void onError(int code, String message) {
        MoPubErrorCode errorCode = PangolinAudienceAdAdapter.mapErrorCode(code);
        MoPubLog.log(
                MoPubLog.AdapterLogEvent.LOAD_FAILED,
                PangolinAudienceAdAdapter.NETWORK_NAME,
                "Loading Full Video creative encountered an error: " + errorCode.toString() +
                        ", error message: " + message
        );
        if(mLoadListener != null) {
            mLoadListener.onAdLoadFailed(errorCode);
        }
    }

    @Override
    public void onFullScreenVideoCached() {
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd interstitial) {
        // A null ad is treated as no fill rather than as an error.
        if(interstitial == null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, PangolinAudienceAdAdapter.NETWORK_NAME);
            if(mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
            }
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, PangolinAudienceAdAdapter.NETWORK_NAME);
        _interstitial = interstitial;
        if(mLoadListener != null) {
            mLoadListener.onAdLoaded();
        }
    }

    /**
     * One SDK show event reports both the shown state and the impression to MoPub. With no
     * interaction listener, the log line is skipped too.
     */
    @Override
    public void onAdShow() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "interstitial show");
        mInteractionListener.onAdShown();
        mInteractionListener.onAdImpression();
    }

    @Override
    public void onAdVideoBarClick() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "interstitial clicked");
        mInteractionListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        if(mInteractionListener == null) {
            return;
        }
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "interstitial closed");
        mInteractionListener.onAdDismissed();
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onSkippedVideo() {
    }
}
