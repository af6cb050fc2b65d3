/*
 * Tests the AppsFlyer bridge that Unity scripts call: consent read at init, the user ID, rich
 * events, purchase validation, cross-promotion links, and the thread a completion callback runs
 * on. Each test starts the launcher activity and inits the SDK with consent refused. Sends run on
 * the SDK's own threads, so results are polled from the SDK's shared preferences and from the
 * request URIs recorded by a default ResponseCache.
 */
package com.beldavel.LLAppsflyerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.alrero.creamaster.DeqpUnityActivity;
import com.appsflyer.AppsFlyerProperties;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AppsFlyer's servers are not here: what the SDK sends fails inside it. What shows is what the SDK
 * recorded (its stored data and log) and the addresses it sent to, seen through the response cache
 * that every HTTP request consults first.
 */
@RunWith(RobolectricTestRunner.class)
public class LLAppsflyerManagerTest {

    /**
     * Written from the SDK's network threads while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private SharedPreferences sdkData;

    @Before
    public void startAndInit() {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Returning null means no cached answer, so the connection goes on to the network
                // and fails; only the URI is kept.
                requested.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Null caches nothing, so every later request reaches get again.
                return null;
            }
        });
        DeqpUnityActivity activity = Robolectric.buildActivity(DeqpUnityActivity.class).setup().get();
        // The SDK's own store; awaitEvent reads the last event name and value the SDK wrote here.
        sdkData = activity.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        // Consent is refused before init, so every test starts with tracking disabled.
        LLAppsflyerManager.LLAppsflyerSetUserConsent(false);
        LLAppsflyerManager.LLAppsflyerInit("devKey", true, () -> { });
    }

    @After
    public void stopWatching() {
        // Clears the process-wide cache so later tests do not record into this instance's list.
        ResponseCache.setDefault(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls at 50 ms each, about 10 s in all; the final assert turns a timeout into
        // a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private void awaitEvent(String name, String value) throws InterruptedException {
        await(() -> name.equals(sdkData.getString("prev_event_name", null)));
        // Compared as parsed JSON, so key order and spacing in the stored value do not matter.
        assertEquals(JsonParser.parseString(value), JsonParser.parseString(sdkData.getString("prev_event_value", null)));
    }

    @Test
    public void initReadsConsentOnceAndGivesTheSdkUserId() {
        AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
        // Each default is the opposite of the expected value, so a missing property fails the
        // assert.
        assertTrue(properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, false));
        assertFalse(properties.getBoolean(AppsFlyerProperties.COLLECT_ANDROID_ID, true));
        String userId = LLAppsflyerManager.LLAppsflyerGetUserID();
        assertTrue(userId, userId.matches("\\d+-\\d+"));
        assertEquals(properties.getString("uid"), userId);

        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        // Consent given after init changes nothing until the next init below.
        assertTrue(properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, false));
        LLAppsflyerManager.LLAppsflyerInit("devKey", true, () -> { });
        assertFalse(properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, true));
        assertTrue(properties.getBoolean(AppsFlyerProperties.COLLECT_ANDROID_ID, false));
    }

    @Test
    public void completionCallbackRunsOnTheThreadThatSetIt() throws Exception {
        HandlerThread gameThread = new HandlerThread("UnityMain");
        gameThread.start();
        BeldaVelCallbackProxy proxy = new BeldaVelCallbackProxy();
        CountDownLatch called = new CountDownLatch(1);
        List<String> threads = new CopyOnWriteArrayList<>();
        // setCallback runs on the game thread, so the proxy's Handler takes that thread's looper.
        new Handler(gameThread.getLooper()).post(() -> proxy.setCallback(() -> {
            threads.add(Thread.currentThread().getName());
            called.countDown();
        }, BeldaVelCallbackProxy.HandlerMode.SaveThread));

        Thread sdkThread = new Thread(() -> {
            try {
                // Gives the posted setCallback time to run first; if OnCallback ran earlier, the
                // callback would still be null and nothing would be posted.
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            proxy.OnCallback();
        });
        sdkThread.start();
        assertTrue(called.await(5, TimeUnit.SECONDS));
        gameThread.quitSafely();
        // Exactly one call, made on the game thread rather than on the thread that called
        // OnCallback.
        assertEquals(List.of("UnityMain"), threads);
    }

    @Test
    public void eventsAndPurchasesReachTheSdk() throws Exception {
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level_up", 2, new String[] {"level", "score"}, new String[] {"3", "40"});
        awaitEvent("level_up", "{\"level\":\"3\",\"score\":\"40\"}");
        // A count of 0 with null arrays is stored as an empty object.
        LLAppsflyerManager.LLAppsflyerLogRichEvent("no_values", 0, null, null);
        awaitEvent("no_values", "{}");

        LLAppsflyerManager.LLAppsflyerLogPurchase("key", "signature", "{\"order\":1}", "USD", "0.99");
        // The validation log lists the purchase data, then the price, then the currency, which is
        // not the argument order.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer_5.4.3").stream().anyMatch(
                item -> item.msg.equals("Validate in app called with parameters: {\"order\":1} 0.99 USD")));
    }

    @Test
    public void crossPromotionClickAndShowAreSent() throws Exception {
        LLAppsflyerManager.LLAppsflyerTrackCrossPromoClick("com.other.game", "spring", new String[] {"slot"}, new String[] {"menu"});
        // The campaign is added to the given parameters under af_campaign.
        awaitEvent("af_cross_promotion", "{\"slot\":\"menu\",\"af_campaign\":\"spring\"}");
        String click = "https://app.appsflyer.com/com.other.game?pid=af_cross_promotion&c=spring&slot=menu";
        // Matched by prefix, so any parameters after these do not affect the check.
        await(() -> requested.stream().anyMatch(uri -> uri.startsWith(click)));

        LLAppsflyerManager.LLAppsflyerTrackCrossPromoShow("com.other.game", "spring");
        String impression = "https://impression.appsflyer.com/com.other.game?pid=af_cross_promotion&c=spring";
        await(() -> requested.stream().anyMatch(uri -> uri.startsWith(impression)));
    }
}
