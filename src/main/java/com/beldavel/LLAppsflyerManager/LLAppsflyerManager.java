/*
 * Exposes static entry points that forward to one lazily created instance, which drives the
 * AppsFlyer SDK: start-up, user ID lookup, purchase validation, custom events and cross-promotion
 * tracking. Each SDK call resolves its activity through LLActivity.getSelfInstance() at call time,
 * so that activity must exist before any entry point runs. Consent lives in a static flag that
 * only initialize reads, so LLAppsflyerSetUserConsent must be called before LLAppsflyerInit to
 * reach the SDK. Key and value arrays from callers are turned into maps by pairing entries at the
 * same index.
 */
package com.beldavel.LLAppsflyerManager;

import android.app.Activity;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.appsflyer.share.CrossPromotionHelper;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Map;

public class LLAppsflyerManager {

    private static final String TAG = LLAppsflyerManager.class.getSimpleName();
    /**
     * Defaults to false, so if no consent call comes first, initialization runs with device
     * tracking disabled and no Android ID. A later change is stored but never re-applied to the
     * SDK.
     */
    private static boolean userConsent;


//MARK: - Public Static Methods

    public static void LLAppsflyerInit(String devKey, boolean isDebug, ILLLibSetCallback aCompletionCallback) {
        // The completion callback fires only when the tracking request succeeds; a failure is just
        // logged, so callers get no call in that case.
        getInstance().initialize(devKey, isDebug, aCompletionCallback);
    }

    public static String LLAppsflyerGetUserID() {
        return getInstance().getUserID();
    }

    public static void LLAppsflyerSetUserConsent(boolean consent) {
        getInstance().setConsent(consent);
    }

    /**
     * Parameters arrive as currency then price, but the SDK call in logPurchase receives price
     * then currency.
     */
    public static void LLAppsflyerLogPurchase(String publicKey,
                                              String signature,
                                              String purchaseData,
                                              String currency,
                                              String price) {
        getInstance().logPurchase(publicKey, signature, purchaseData, currency, price);
    }

    /**
     * numParams is only logged; the number of pairs comes from params.length, and each key takes
     * the value at the same index in values.
     */
    public static void LLAppsflyerLogRichEvent(String eventName,
                                               int numParams,
                                               String[] params,
                                               String[] values) {
        getInstance().logRichEvent(eventName,
                                   numParams,
                                   params,
                                   values);
    }

    public static void LLAppsflyerTrackCrossPromoClick(final String bundleId,
                                                       String campaignName,
                                                       String[] promoParams,
                                                       String[] promoValues) {
        // Forwards to the four-argument overload, so the store is opened with any extra parameters
        // attached.
        getInstance().trackCrossPromoClick(bundleId, campaignName, promoParams, promoValues);
    }

    public static void LLAppsflyerTrackCrossPromoShow(final String bundleId,
                                                      String campaignName) {
        getInstance().trackCrossPromoShow(bundleId, campaignName);
    }


//MARK: - Singleton methods

    private LLAppsflyerManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAppsflyerManager");
    }

    /**
     * Holder class: the JVM loads it only on the first getInstance call, so the instance is built
     * lazily, and class initialization runs once even with concurrent callers.
     */
    private static class Singleton {

        private final static LLAppsflyerManager instance = new LLAppsflyerManager();

        private static LLAppsflyerManager getInstance() {
            return instance;
        }
    }

    private static LLAppsflyerManager getInstance() {
        return LLAppsflyerManager.Singleton.getInstance();
    }


//MARK: - Internal Methods

    private String getUserID() { return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity()); }

    private void initialize(String devKey, boolean isDebug,
                            ILLLibSetCallback aCompletionCallback) {
        LLCustomDebug.logDebug(TAG, "Initialize : Debug " + isDebug);

        // The proxy wraps the caller's callback; it is triggered from the tracking success
        // listener below rather than at the end of this method.
        BeldaVelCallbackProxy completionCallback = new BeldaVelCallbackProxy();
        completionCallback.setCallback(aCompletionCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        AppsFlyerLib.getInstance().setDebugLog(isDebug);
        // Without consent, device tracking is disabled and the Android ID is not collected.
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);
        // The null conversion listener means no attribution data is delivered to this class.
        AppsFlyerLib.getInstance().init(devKey, null, getCurrentActivity());
        AppsFlyerLib.getInstance().reportTrackSession(getCurrentActivity());
        // Validation outcomes for purchases sent by logPurchase are only logged here; nothing is
        // passed back to the caller.
        AppsFlyerLib.getInstance().registerValidatorListener(getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LLCustomDebug.logDebug(TAG, "onValidateInApp");
            }
            @Override
            public void onValidateInAppFailure(String s) {
                LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + s);
            }
        });

        AppsFlyerLib.getInstance().startTracking(getCurrentActivity().getApplication(), devKey, new AppsFlyerTrackingRequestListener() {

            @Override
            public void onTrackingRequestSuccess() {
                // Runs before the log line, so a callback that throws skips the success log.
                completionCallback.OnCallback();
                LLCustomDebug.logDebug(TAG, "onTrackingRequestSuccess");
            }

            @Override
            public void onTrackingRequestFailure(String error) {
                LLCustomDebug.logDebug(TAG, "onTrackingRequestFailure, error: " + error);
            }
        });

    }

    private void logPurchase(String publicKey,
                             String signature,
                             String purchaseData,
                             String currency,
                             String price) {
        LLCustomDebug.logDebug(TAG, "logPurchase "+price+" "+currency+"\npublicKey: "+publicKey+"\ndataSignature: "+signature+"\npurchaseData: "+purchaseData);
        String applicationKey = publicKey;
        String dataSignature = signature;
        String purchaseDataStr = purchaseData;

       // The trailing null means no extra event parameters are sent with the purchase.
       AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getCurrentActivity().getApplicationContext(),
                applicationKey, dataSignature,
                purchaseDataStr, price, currency,
                null);
    }

    private void logRichEvent(String eventName, int numParams, String[] params, String[] values) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", numParameters " + numParams);
        // Example: params {"level","score"} and values {"3","120"} give level→"3", score→"120". If
        // either array is null, the event is sent with an empty map. A repeated key keeps the
        // value from its later index.
        Map<String, Object> eventValues = new HashMap<>();
        if (params != null && values != null) {
            for (int idx=0; idx < params.length; idx++) {
                eventValues.put(params[idx], values[idx]);
                LLCustomDebug.logDebug(TAG, "Key: "+ params[idx] +"; value: "+ values[idx]);
            }
        }
        AppsFlyerLib.getInstance().trackEvent(getCurrentActivity(), eventName, eventValues);
    }

    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consent);
        userConsent = consent;
    }

    /**
     * Opens the store with only bundle ID and campaign name, without extra parameters.
     */
    private void trackCrossPromoClick(String bundleId, String campaignName) {
        LLCustomDebug.logDebug(TAG, "CrossPromo clicked. BundleID: "+bundleId+", campaignName: "+campaignName);
        CrossPromotionHelper.trackAndOpenStore(getCurrentActivity(), bundleId, campaignName);
    }

    private void trackCrossPromoClick(String bundleId, String campaignName,
                                             String[] crossPromotionKeys, String[] crossPromotionValues) {
        LLCustomDebug.logDebug(TAG, "CrossPromo clicked. BundleID: "+bundleId+", campaignName: "+campaignName);
        // Same index pairing as logRichEvent; null arrays leave the map empty, and the empty map
        // is still passed on.
        Map<String, String> eventValues = new HashMap<>();
        if (crossPromotionKeys != null && crossPromotionValues != null) {
            for (int idx=0; idx < crossPromotionKeys.length; idx++) {
                eventValues.put(crossPromotionKeys[idx], crossPromotionValues[idx]);
            }
        }
        CrossPromotionHelper.trackAndOpenStore(getCurrentActivity(), bundleId, campaignName, eventValues);
    }

    private void trackCrossPromoShow(String bundleId, String campaignName) {
        LLCustomDebug.logDebug(TAG, "CrossPromo showed. BundleID: "+bundleId+", campaignName: "+campaignName);
        // Records an impression only; unlike a click, it does not open the store.
        CrossPromotionHelper.trackCrossPromoteImpression(getCurrentActivity(), bundleId, campaignName);
    }


//MARK: - Members

    private Activity getCurrentActivity() {
        // Looked up on every call rather than cached, so the SDK always gets whichever activity
        // LLActivity reports at that moment.
        return LLActivity.getSelfInstance();
    }

}
