/*
 * Robolectric tests for the Pangolin and TikTok MoPub adapters. They cover network setup through
 * each AdapterConfiguration, SDK init failures, and the load, show and reward flows of the
 * interstitial and rewarded video adapters. Adapter and listener callbacks append short strings to
 * events, and each test compares that list with the exact expected sequence, so both order and
 * count matter. The SDK's answers are driven by calling the adapters' SDK-facing callbacks
 * directly, and one test uses a Robolectric shadow that makes the SDK's init throw.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alrero.creamaster.DeqpUnityActivity;
import com.beldavel.LLMoPubManager.tiktok.TikTokAdapterConfiguration;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.mopub.common.AdapterConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.SdkConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MoPub's ad servers are not here: ads are loaded and shown as MoPub does, through internalLoad and
 * internalShow with AdData extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PangolinAdaptersTest {

    /**
     * Every listener below appends here; tests compare the whole list, so an extra or missing
     * callback fails.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /**
     * Records the configuration's simple class name and the result code, for example
     * "TikTokAdapterConfiguration ADAPTER_CONFIGURATION_ERROR".
     */
    private final OnNetworkInitializationFinishedListener initListener = (configuration, code) ->
            events.add(configuration.getSimpleName() + " " + code.name());

    private final AdLifecycleListener.LoadListener loadListener = new AdLifecycleListener.LoadListener() {
        @Override public void onAdLoaded() { events.add("loaded"); }
        @Override public void onAdLoadFailed(MoPubErrorCode code) { events.add("load failed " + code.name()); }
    };

    private final AdLifecycleListener.InteractionListener interactionListener = new AdLifecycleListener.InteractionListener() {
        @Override public void onAdFailed(MoPubErrorCode code) { events.add("failed " + code.name()); }
        @Override public void onAdShown() { events.add("shown"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdImpression() { events.add("impression"); }
        @Override public void onAdDismissed() { events.add("dismissed"); }
        @Override public void onAdComplete(MoPubReward reward) {
            // Records the success flag, the label in quotes and the amount, so an empty label
            // shows as ''.
            events.add("complete " + reward.isSuccessful() + " '" + reward.getLabel() + "' " + reward.getAmount());
        }
    };

    @Before
    public void startGameWithFreshNetworks() {
        activity = Robolectric.buildActivity(DeqpUnityActivity.class).setup().get();
        // The adapters and the SDK are process-wide; each test starts with the network not yet set up.
        TTAdSdk.getAdManager().config = null;
        // Clears the singleton each adapter keeps in _instance; the TikTok adapter class is looked
        // up by name through the class loader.
        ReflectionHelpers.setStaticField(PangolinAudienceAdAdapter.class, "_instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.beldavel.LLMoPubManager.tiktok.TikTokAdapter"), "_instance", null);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Pairs each key with the value after it; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static AdData codeId(String codeId) {
        return new AdData.Builder().extras(map("codeId", codeId)).build();
    }

    private void initializeNetwork() {
        // Sets up the shared SDK through the Pangolin configuration with only an app key, and
        // ignores the result.
        new PangolinAudienceAdAdapterConfiguration().initializeNetwork(activity, map("appKey", "5001"), (configuration, code) -> { });
    }

    @Test
    public void moPubInitializesTheTiktokNetwork() throws Exception {
        List<String> finished = new ArrayList<>();
        MoPub.initializeSdk(activity, new SdkConfiguration.Builder("b195f8dd8ded45fe847ad89ed1d016da")
                .withAdditionalNetwork(PangolinAudienceAdAdapterConfiguration.class.getName())
                .withAdditionalNetwork(TikTokAdapterConfiguration.class.getName())
                .withMediatedNetworkConfiguration(PangolinAudienceAdAdapterConfiguration.class.getName(),
                        map("appKey", "5001", "appName", "Crea"))
                .withMediatedNetworkConfiguration(TikTokAdapterConfiguration.class.getName(), map("appKey", "5002"))
                .build(), () -> finished.add("finished"));
        // Up to 100 rounds of 50 ms, idling the main looper each round so tasks that
        // initialization posted there can run.
        for (int i = 0; i < 100 && finished.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("finished"), finished);
        assertTrue(PangolinAudienceAdAdapter.getInstance().isInitialized());
        List<String> info = MoPub.getAdapterConfigurationInfo();
        // MoPub reports each added configuration's adapter version: 2.0 for Pangolin and 1.0 for
        // TikTok.
        assertTrue(info.toString(), info.contains("PangolinAudienceAdAdapterConfiguration: Adapter version 2.0, SDK version stand-in"));
        assertTrue(info.toString(), info.contains("TikTokAdapterConfiguration: Adapter version 1.0, SDK version stand-in"));
    }

    @Test
    public void networkConfigurationNeedsAnAppKeyAndDefaultsTheAppName() {
        List<AdapterConfiguration> configurations =
                List.of(new PangolinAudienceAdAdapterConfiguration(), new TikTokAdapterConfiguration());
        for (AdapterConfiguration configuration : configurations) {
            // A null map, a map without appKey and an empty appKey each fail with a configuration
            // error.
            configuration.initializeNetwork(activity, null, initListener);
            configuration.initializeNetwork(activity, map("appName", "Crea"), initListener);
            configuration.initializeNetwork(activity, map("appKey", ""), initListener);
            assertEquals(Collections.nCopies(3, configuration.getClass().getSimpleName() + " ADAPTER_CONFIGURATION_ERROR"), events);
            // Both configurations report the same MoPub network name.
            assertEquals("tiktok", configuration.getMoPubNetworkName());
            events.clear();
        }
        // Pangolin's SDK version is empty when read before any init has succeeded.
        assertEquals("", configurations.get(0).getNetworkSdkVersion());

        configurations.get(0).initializeNetwork(activity, map("appKey", "5001"), initListener);
        assertEquals("5001", TTAdSdk.getAdManager().config.appId);
        // With no appName given, the app name defaults to "The Game"; an explicit name replaces
        // it, as the TikTok call shows.
        assertEquals("The Game", TTAdSdk.getAdManager().config.appName);
        configurations.get(1).initializeNetwork(activity, map("appKey", "5002", "appName", "Crea"), initListener);
        assertEquals("Crea", TTAdSdk.getAdManager().config.appName);
        assertEquals(List.of("PangolinAudienceAdAdapterConfiguration ADAPTER_INITIALIZATION_SUCCESS",
                "TikTokAdapterConfiguration ADAPTER_INITIALIZATION_SUCCESS"), events);
        // After TikTok's successful init, its configuration reports a non-empty SDK version.
        assertEquals("stand-in", configurations.get(1).getNetworkSdkVersion());
    }

    /** The SDK's init throws. */
    @Implements(TTAdSdk.class)
    public static class FailingSdkInit {
        /**
         * Counts the init calls made during the test; it is static because the shadowed method is
         * static.
         */
        static int calls;

        @Implementation
        protected static void init(Context context, TTAdConfig config) {
            calls++;
            throw new IllegalStateException("init failed");
        }
    }

    @Test
    @Config(shadows = FailingSdkInit.class)
    public void failedSdkInitIsReportedAndTriedAgain() {
        for (AdapterConfiguration configuration :
                List.of(new PangolinAudienceAdAdapterConfiguration(), new TikTokAdapterConfiguration())) {
            configuration.initializeNetwork(activity, map("appKey", "5001"), initListener);
            configuration.initializeNetwork(activity, map("appKey", "5001"), initListener);
        }
        // Two configurations times two calls gives 4: a failed init is not remembered, so each
        // call tries the SDK again and reports its own error.
        assertEquals(4, FailingSdkInit.calls);
        assertEquals(4, events.size());
        for (String event : events)
            assertTrue(event, event.endsWith(" ADAPTER_CONFIGURATION_ERROR"));
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        initializeNetwork();
        PangolinAudienceAdInterstitialAdapter interstitial = new PangolinAudienceAdInterstitialAdapter();
        interstitial.internalLoad(activity, loadListener, codeId("945001"));
        // The ad network id is the codeId extra passed at load.
        assertEquals("945001", interstitial.getAdNetworkId());
        interstitial.internalShow(interactionListener);
        // The SDK reports the player's click on the ad.
        interstitial.onAdVideoBarClick();

        // Show reports shown, impression and dismissed in that order before it returns; the later
        // click callback is still passed on.
        assertEquals(List.of("loaded", "shown", "impression", "dismissed", "clicked"), events);
    }

    @Test
    public void interstitialLoadFailures() throws Exception {
        // Loaded with no activity, the SDK is not set up.
        PangolinAudienceAdInterstitialAdapter interstitial = new PangolinAudienceAdInterstitialAdapter();
        interstitial.internalLoad(activity.getApplication(), loadListener, codeId("945001"));
        initializeNetwork();
        // After setup, a missing codeId and an empty one both fail as server errors.
        interstitial.internalLoad(activity, loadListener, new AdData.Builder().build());
        interstitial.internalLoad(activity, loadListener, codeId(""));
        // The SDK answers with no ad, or with an error.
        interstitial.onFullScreenVideoAdLoad(null);
        interstitial.onError(40001, "no ad");
        // Showing after nothing but failed loads adds no event.
        interstitial.internalShow(interactionListener);

        assertEquals(List.of("load failed ADAPTER_CONFIGURATION_ERROR", "load failed SERVER_ERROR",
                "load failed SERVER_ERROR", "load failed NO_FILL", "load failed UNSPECIFIED"), events);
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        initializeNetwork();
        PangolinAudienceAdRewardedVideoAdapter rewarded = new PangolinAudienceAdRewardedVideoAdapter();
        rewarded.internalLoad(activity, loadListener, codeId("945002"));
        // A successful load makes a video available.
        assertTrue(rewarded.hasVideoAvailable());
        rewarded.internalShow(interactionListener);

        // The reward is reported between impression and dismissal, as successful, with an empty
        // label and an amount of 0.
        assertEquals(List.of("loaded", "shown", "impression", "complete true '' 0", "dismissed"), events);
    }

    @Test
    public void rewardedVideoFailures() throws Exception {
        PangolinAudienceAdRewardedVideoAdapter rewarded = new PangolinAudienceAdRewardedVideoAdapter();
        // Loading through the application before setup fails as a configuration error; showing
        // with nothing loaded then reports NETWORK_NO_FILL to the interaction listener.
        rewarded.internalLoad(activity.getApplication(), loadListener, codeId("945002"));
        rewarded.internalShow(interactionListener);
        initializeNetwork();
        // A null codeId fails the same way as a missing one.
        rewarded.internalLoad(activity, loadListener, codeId(null));
        rewarded.onRewardVideoAdLoad(null);
        // The playback error goes to the interaction listener set by the earlier show, as failed
        // UNSPECIFIED.
        rewarded.onVideoError();

        assertEquals(List.of("load failed ADAPTER_CONFIGURATION_ERROR", "failed NETWORK_NO_FILL",
                "load failed SERVER_ERROR", "load failed NO_FILL", "failed UNSPECIFIED"), events);
    }
}
