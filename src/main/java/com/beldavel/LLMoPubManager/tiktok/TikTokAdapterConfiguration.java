/*
 * Plugs the TikTok network into MoPub: it reports the network name, adapter version and SDK
 * version, offers no bidding token, and starts the SDK from the server keys "appKey" and
 * "appName". Each path through initializeNetwork reports to the listener exactly once, with a
 * configuration error or with success.
 */
package com.beldavel.LLMoPubManager.tiktok;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM_WITH_THROWABLE;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS;

public class TikTokAdapterConfiguration extends BaseAdapterConfiguration {
    @NonNull
    @Override
    public String getAdapterVersion() {
        return TikTokAdapter.ADAPTER_VERSION;
    }

    @Nullable
    @Override
    public String getBiddingToken(@NonNull Context context) {
        // Null means this adapter supplies no bidding token.
        return null;
    }

    @NonNull
    @Override
    public String getMoPubNetworkName() {
        return TikTokAdapter.NETWORK_NAME;
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        // Yields an empty string when the SDK cannot report a version.
        return TikTokAdapter.getInstance().getVersion();
    }

    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map<String, String> configuration, @NonNull OnNetworkInitializationFinishedListener listener) {
        // A missing configuration, like a missing appKey below, reports a configuration error.
        if (null == configuration) {
            MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "Missing configuration to initialize adapter");
            listener.onNetworkInitializationFinished(TikTokAdapterConfiguration.class, ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // The server's "appKey" value becomes the TikTok app ID.
        final String appId = configuration.get("appKey");
        String appName = configuration.get("appName");
        if (null == appId || appId.isEmpty()) {
            MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "Missing appKey");
            listener.onNetworkInitializationFinished(TikTokAdapterConfiguration.class, ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // A missing or empty appName does not fail setup; the fixed fallback name is used instead.
        if (null == appName || appName.isEmpty()) {
            MoPubLog.log(CUSTOM, TikTokAdapter.NETWORK_NAME, "Missing appName. A default name will be used.");
            appName = "The Game";
        }
        boolean success = true;
        // Locking on the class keeps setting credentials and starting the SDK together, so
        // concurrent calls cannot interleave one caller's credentials with another's
        // initialization.
        synchronized (TikTokAdapterConfiguration.class) {
            try {
                TikTokAdapter sdk = TikTokAdapter.getInstance();
                sdk.setCredentials(appId, appName);
                sdk.initializeSdkIfRequired(context);
            }
            catch (Exception e) {
                success = false;
                // Exceptions thrown by TTAdSdk.init arrive here after the adapter has cleared its
                // flag, so a later initializeNetwork call can try again.
                MoPubLog.log(CUSTOM_WITH_THROWABLE, "Initializing has encountered an exception.", e);
            }
        }
        // Past the checks above, only an exception thrown during setup maps to
        // ADAPTER_CONFIGURATION_ERROR.
        final MoPubErrorCode mopubErrorCode = success ? ADAPTER_INITIALIZATION_SUCCESS : ADAPTER_CONFIGURATION_ERROR;
        listener.onNetworkInitializationFinished(TikTokAdapterConfiguration.class, mopubErrorCode);
    }
}
