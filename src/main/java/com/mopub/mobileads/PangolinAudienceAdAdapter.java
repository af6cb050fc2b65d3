/*
 * Wraps one process-wide Pangolin SDK setup that the configuration class and both ad adapters
 * share. Callers store credentials with setCredentials and then call initializeSdkIfRequired,
 * which runs TTAdSdk.init again only if an earlier attempt threw. The atomic flag it sets gates
 * getAdManager and getAdNative, which return null until it is set. The TTAdNative created from the
 * first context is cached and reused by later loads. Static helpers supply the screen size used
 * for ad slots and translate SDK error codes.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.beldavel.LLMoPubManager.MoPubUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/** Singleton to integrate Pangolin SDK.  */
final class PangolinAudienceAdAdapter {
    private static final String TAG = PangolinAudienceAdAdapter.class.getSimpleName();

    public static final String ADAPTER_VERSION = "2.0";
    public static final String NETWORK_NAME = "tiktok";
    
    /**
     * Created lazily by getInstance and shared by every caller in these adapters.
     */
    private static PangolinAudienceAdAdapter _instance = null;
    /**
     * Set true before init starts and reset only when init throws, so true means init has begun or
     * has finished; assertInitialized checks it.
     */
    private AtomicBoolean _isInitialized = new AtomicBoolean(false);
    private String _appId;
    private String _appName;
    /**
     * Cached by the first getAdNative call that succeeds and tied to that call's context; contexts
     * passed later are ignored.
     */
    private TTAdNative _adNative = null;

    PangolinAudienceAdAdapter() {
    }

    @NonNull
    public static PangolinAudienceAdAdapter getInstance() {
        if(_instance == null) {
            _instance = new PangolinAudienceAdAdapter();
        }
        return _instance;
    }

    public boolean isInitialized() {
        return _isInitialized.get();
    }

    private boolean assertInitialized() {
        if(!_isInitialized.get()) {
            Log.e(TAG, "getAdManager: SDK is not initialized.");
            return false;
        }
        return true;
    }

    public void setCredentials(@NonNull String appId, @NonNull String appName) {
        _appId = appId;
        _appName = appName;
    }

    @NonNull
    public String getVersion() {
        String version = TTAdSdk.getAdManager().getSDKVersion();
        // getSDKVersion is called without checking the flag, so a null result becomes an empty
        // string and the NonNull contract holds.
        if(version == null) {
            Log.e(TAG, "getVersion: Unable to get version due the SDK is not initialized yet.");
            version = "";
        }
        return version;
    }

    @Nullable
    public TTAdManager getAdManager() {
        if(!assertInitialized()) {
            return null;
        }
        return TTAdSdk.getAdManager();
    }

    @Nullable
    public TTAdNative getAdNative(@NonNull Context context) {
        if(_adNative != null) {
            return _adNative;
        }
        if(!assertInitialized()) {
            return null;
        }
        _adNative = TTAdSdk.getAdManager().createAdNative(context);
        return _adNative;
    }

    public void initializeSdkIfRequired(@NonNull Context context) {
        // The flag is set before TTAdSdk.init runs, so only the first caller initializes, and it
        // is cleared again if init throws. Later calls return at once, and credentials set after
        // a successful init never reach the SDK.
        if(!_isInitialized.compareAndSet(false, true)) {
            return;
        }
        try {
            TTAdSdk.init(context,
                new TTAdConfig.Builder()
                    .appId(_appId)
                    .appName(_appName)
                    .useTextureView(false)
                    .debug(false)
                    .supportMultiProcess(false)
                    .build());
        }
        catch(RuntimeException exception) {
            _isInitialized.set(false);
            throw exception;
        }
    }

    /**
     * Both ad adapters pass SDK load error codes through here before reporting them to MoPub.
     */
    public static MoPubErrorCode mapErrorCode(int errorCode) {
        // @todo: map error code from pangolin to mopub.
        return MoPubErrorCode.UNSPECIFIED;
    }

    @NonNull
    public static Point getScreenSize() {
        // getMainActivity must return a live activity here. The Point's x and y become the
        // accepted image width and height in ad slots.
        Display display = MoPubUtils.getMainActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize;
    }

}
