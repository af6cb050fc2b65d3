/*
 * Bridges MoPub's adapter configuration calls to the shared Pangolin wrapper. initializeNetwork
 * checks the server-supplied map and substitutes a default app name when none is given. It then
 * stores the credentials and starts the SDK under a class-wide lock, and reports one result to the
 * listener on each path. The adapter version and network name come from the wrapper's constants,
 * and the SDK version comes from the SDK itself.
 */
package com.mopub.mobileads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class PangolinAudienceAdAdapterConfiguration extends BaseAdapterConfiguration {

    @NonNull
    @Override
    public String getAdapterVersion() {
        return PangolinAudienceAdAdapter.ADAPTER_VERSION;
    }

    @Nullable
    @Override
    public String getBiddingToken(@NonNull Context context) {
        // No token is produced, so this network never supplies a bidding token.
        return null;
    }

    @NonNull
    @Override
    public String getMoPubNetworkName() {
        return PangolinAudienceAdAdapter.NETWORK_NAME;
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        // If the SDK reports no version, getVersion logs an error and this returns an empty
        // string.
        return PangolinAudienceAdAdapter.getInstance().getVersion();
    }

    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map<String, String> configuration,
            @NonNull final OnNetworkInitializationFinishedListener listener) {
        // With no configuration this reports a configuration error.
        if(configuration == null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME,
                    "Missing configuration to initialize adapter");
            listener.onNetworkInitializationFinished(PangolinAudienceAdAdapterConfiguration.class, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        String appKey = configuration.get("appKey");
        String appName = configuration.get("appName");
        // appKey is required and is handed to the SDK as its app id. A missing or empty value
        // stops initialization with a configuration error.
        if(appKey == null || appKey.isEmpty()) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "Missing appKey");
            listener.onNetworkInitializationFinished(PangolinAudienceAdAdapterConfiguration.class, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // A missing appName is not fatal: it is logged and replaced by a fixed default before it
        // is passed to the SDK.
        if(appName == null || appName.isEmpty()) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, PangolinAudienceAdAdapter.NETWORK_NAME, "Missing appName. A default name will be used.");
            appName = "The Game";
        }
        // Past the checks above, only an exception during setup turns the result into a
        // configuration error.
        boolean initialized = true;
        // The lock keeps setCredentials and initializeSdkIfRequired together, so concurrent calls
        // cannot overwrite each other's credentials between storing them and running init.
        synchronized (PangolinAudienceAdAdapterConfiguration.class) {
            try {
                PangolinAudienceAdAdapter instance = PangolinAudienceAdAdapter.getInstance();
                instance.setCredentials(appKey, appName);
                instance.initializeSdkIfRequired(context);
            }
            catch(Exception exception) {
                // An exception from TTAdSdk.init has already reset the wrapper's flag, so a later
                // initializeNetwork call can try again.
                MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM_WITH_THROWABLE, "Initializing has encountered an exception.", exception);
                initialized = false;
            }
        }
        MoPubErrorCode result;
        if(initialized) {
            result = MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS;
        }
        else{
            result = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
        }
        listener.onNetworkInitializationFinished(PangolinAudienceAdAdapterConfiguration.class, result);
    }
}
