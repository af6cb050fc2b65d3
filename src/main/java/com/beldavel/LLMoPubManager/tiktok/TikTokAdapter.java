/*
 * Holds the TTAdSdk state shared by the interstitial, rewarded video and configuration classes:
 * app credentials, a one-time initialization flag and a cached TTAdNative. Calls must run in
 * order: setCredentials, then initializeSdkIfRequired, then getAdManager or getAdNative, which log
 * and return null before initialization. It also supplies the screen size used to size ad slots
 * and the mapping from SDK error codes to MoPub codes.
 */
package com.beldavel.LLMoPubManager.tiktok;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.beldavel.LLMoPubManager.MoPubUtils;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.concurrent.atomic.AtomicBoolean;

final class TikTokAdapter {

    //Singleton
    private static TikTokAdapter _instance;
    private static final String TAG = TikTokAdapter.class.getSimpleName();

    public static final String NETWORK_NAME = "tiktok";
    public static final String ADAPTER_VERSION = "1.0";

    private String _appName;
    private String _appId;
    /**
     * Created on the first successful getAdNative call and reused afterwards, whichever context
     * later calls pass.
     */
    private TTAdNative _adNative = null;
    /**
     * compareAndSet on this flag makes check-and-set one step, so when two callers race, only one
     * of them runs TTAdSdk.init.
     */
    private AtomicBoolean _isInitialized = new AtomicBoolean(false);


    /**
     * Created on first call and returned on every later call.
     */
    @NonNull
    public static TikTokAdapter getInstance() {
        if (null == _instance) {
            _instance = new TikTokAdapter();
        }
        return _instance;
    }

    @NonNull
    public static Point getScreenSize() {
        // Reads the default display of the main activity; x is the width and y the height in
        // pixels, which the ad classes pass as the accepted image size.
        WindowManager wm = MoPubUtils.getMainActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Maps a TikTok error code to a MoPub error code; every code currently maps to UNSPECIFIED.
     *
     * @param code The TikTok ErrorCode
     * @return MoPub MoPubErrorCode
     */
    public static MoPubErrorCode mapErrorCode(int code) {
        return MoPubErrorCode.UNSPECIFIED;
    }

    @Nullable
    public TTAdManager getAdManager() {
        if (!assertInitialized()) {
            return null;
        }
        return TTAdSdk.getAdManager();
    }

    @Nullable
    public TTAdNative getAdNative(@NonNull Context context) {
        // The cache check comes before the initialization check, so once created, the object is
        // returned even if the flag is later cleared.
        if (null != _adNative) {
            return _adNative;
        }
        if (!assertInitialized()) {
            return null;
        }
        _adNative = TTAdSdk.getAdManager().createAdNative(context);
        return _adNative;
    }

    @NonNull
    public String getVersion() {
        String version = TTAdSdk.getAdManager().getSDKVersion();
        if (null == version) {
            Log.e(TAG, "getVersion: Unable to get version due the SDK is not initialized yet.");
            // Substitutes an empty string so the @NonNull return holds.
            version = "";
        }
        return version;
    }

    public void initializeSdkIfRequired(@NonNull Context context) {
        // Ensure that this method call only initializes the SDK once
        if (!_isInitialized.compareAndSet(false, true)) {
            return;
        }
        // The flag is set before TTAdSdk.init runs. If init throws, it is cleared so a later call
        // tries again. Credentials are read here, so setCredentials must come first.
        TTAdConfig ttAdConfig = new TTAdConfig.Builder()
                .appId(_appId)
                .appName(_appName)
                .useTextureView(false) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .debug(true)
                .supportMultiProcess(false)
                .build();
        try {
            TTAdSdk.init(context, ttAdConfig);
        } catch (RuntimeException e) {
            _isInitialized.set(false);
            throw e;
        }
    }

    /**
     * True once initialization has been attempted, unless TTAdSdk.init threw.
     */
    public boolean isInitialized() {
        return _isInitialized.get();
    }

    public void setCredentials(@NonNull String appId, @NonNull final String appName) {
        _appId = appId;
        _appName = appName;
    }

    private boolean assertInitialized() {
        // The message names getAdManager even when getAdNative triggered the check.
        if (!_isInitialized.get()) {
            Log.e(TAG, "getAdManager: SDK is not initialized.");
            return false;
        }
        return true;
    }
}
