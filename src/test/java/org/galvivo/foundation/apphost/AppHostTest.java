/*
 * Robolectric tests for AppHost, the static bridge between the game activity and the game thread:
 * it tracks the current activity, delivers callbacks on the thread that called run, decodes an
 * encoded public key, sends Unity messages, and routes permission requests and activity results
 * through ProxyActivity. launchGame starts the game from its launch intent before each test, so
 * AppHost sees a live DeqpUnityActivity; some tests then change AppHost's static fields or destroy
 * the activity. Callbacks from any thread append to the synchronized results list, which each test
 * compares to an exact ordered list.
 */
package org.galvivo.foundation.apphost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.alrero.creamaster.DeqpUnityActivity;
import com.alrero.creamaster.GameApplication;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppHostTest {

    /**
     * Synchronized because callbacks append from the game thread while the test thread reads the
     * list.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<DeqpUnityActivity> game;
    private Activity activity;

    @Before
    public void launchGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alrero.creamaster");
        // setup() drives create, start and resume, so AppHost already holds this activity as
        // current when each test begins.
        game = Robolectric.buildActivity(DeqpUnityActivity.class, launch).setup();
        activity = game.get();
    }

    /** Runs the action on the Unity game thread (a thread with a Looper) and waits for it. */
    private static void onGameThread(HandlerThread gameThread, Runnable action) throws InterruptedException {
        // Counted down only after the action has run on the looper thread; the five-second wait
        // fails the test instead of hanging if the thread never runs it.
        CountDownLatch done = new CountDownLatch(1);
        new Handler(gameThread.getLooper()).post(() -> { action.run(); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private Activity startedProxy(Activity from) {
        // The next intent the given activity started must target ProxyActivity; the proxy is then
        // built and set up so it makes the actual request, which the tests inspect on the proxy's
        // shadow.
        Intent proxy = shadowOf(from).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());
        return Robolectric.buildActivity(ProxyActivity.class, proxy).setup().get();
    }

    @Test
    public void appStartSetsUpHostAndCallbacksRunOnTheGameThread() throws Exception {
        // Application, dispatcher and current activity are expected to be in place from app start
        // alone, before any test code calls AppHost.
        assertTrue(AppHost.application instanceof GameApplication);
        assertNotNull(AppHost.getActivityLifecycleDispatcher());
        assertSame(activity, AppHost.getCurrentActivity());
        assertTrue(AppHost.isUnityPlayer());

        // A named HandlerThread acts as the game thread; run is called on it so AppHost takes that
        // thread's looper as the place to deliver callbacks.
        HandlerThread gameThread = new HandlerThread("UnityMain");
        gameThread.start();
        onGameThread(gameThread, AppHost::run);
        assertNotNull(AppHost.getMainSyncContext());

        // Every expected entry starts with this thread name, proving delivery happened on the game
        // thread rather than the test thread.
        String thread = "UnityMain ";
        AppHost.invokeUnityCallback(() -> results.add(Thread.currentThread().getName() + " void"));
        AppHost.invokeUnityCallback(result -> results.add(Thread.currentThread().getName() + " " + result), true);
        AppHost.invokeUnityCallback(result -> results.add(Thread.currentThread().getName() + " " + result), 7);
        // The expected '' shows that a null String, and below a null JsonObject, reaches the
        // callback as something printing empty, not as null.
        AppHost.invokeUnityCallback(result -> results.add(Thread.currentThread().getName() + " '" + result + "'"), (String) null);
        JsonObject json = new JsonObject();
        json.addProperty("a", 1);
        // The JsonObject is expected to arrive as its compact JSON text, {"a":1}.
        AppHost.invokeUnityCallback(result -> results.add(Thread.currentThread().getName() + " " + result), json);
        AppHost.invokeUnityCallback(result -> results.add(Thread.currentThread().getName() + " '" + result + "'"), (JsonObject) null);
        AppHost.postToUnityThread(() -> results.add(Thread.currentThread().getName() + " posted"));
        // A null callback must be ignored: it adds no entry and throws nothing.
        AppHost.invokeUnityCallback((org.galvivo.foundation.callbacks.UnityVoidCallback) null);
        // Posting an empty action and waiting for it flushes every earlier post, since the looper
        // runs them in order; only then is it safe to quit and compare.
        onGameThread(gameThread, () -> { });
        gameThread.quitSafely();

        assertEquals(List.of(thread + "void", thread + "true", thread + "7", thread + "''", thread + "{\"a\":1}",
                thread + "''", thread + "posted"), results);
    }

    @Test
    public void runNeedsAnApplicationAndALooper() throws Exception {
        // A plain Thread has no Looper, so run is expected to fail with the looper message, caught
        // and recorded on that thread.
        Thread noLooper = new Thread(() -> {
            try {
                AppHost.run();
            } catch (RuntimeException e) {
                results.add(e.getMessage());
            }
        });
        noLooper.start();
        noLooper.join();
        // Clearing application then makes run fail its initialization check instead; join
        // guarantees the looper message is recorded first.
        AppHost.application = null;
        try {
            AppHost.run();
        } catch (RuntimeException e) {
            results.add(e.getMessage());
        }
        assertEquals(List.of("Failed to run AppHost. Main looper or Unity looper has not been defined.",
                "Failed to run AppHost. It should first be initialized."), results);
    }

    @Test
    public void publicKeyIsDecoded() {
        AppHost.setEncodedApplicationPublicKey("02" + "0103" + "0002" + "abc" + "de");
        assertEquals("deabc", AppHost.getApplicationPublicKey());
    }

    @Test
    public void badOrMissingPublicKeyGivesNull() {
        // Each listed malformed input must give null rather than throw; the input is the assertion
        // message, so a failure names it.
        for (String bad : new String[] {null, "", "x2", "0201030002abc", "01" + "0103" + "abc", "02" + "0103"}) {
            AppHost.setEncodedApplicationPublicKey(bad);
            assertNull(bad, AppHost.getApplicationPublicKey());
        }
        // "00" must decode to an empty key rather than null, so an empty key stays distinct from a
        // failed decode.
        AppHost.setEncodedApplicationPublicKey("00");
        assertEquals("", AppHost.getApplicationPublicKey());
    }

    @Test
    public void permissionsAreCheckedAndRequestedThroughProxyActivity() {
        // Permission state comes from Robolectric shadows: CAMERA granted, RECORD_AUDIO not
        // granted, and the rationale flag set on the package manager shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, AppHost.checkSelfPermission(Manifest.permission.CAMERA));
        assertEquals(PackageManager.PERMISSION_DENIED, AppHost.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(AppHost.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));

        String[] asked = {Manifest.permission.RECORD_AUDIO};
        // The counter is read before requesting so the test can check the proxy used that very
        // value as its request code.
        int code = AppHost.requestCodeCounter.get();
        AppHost.requestPermissions(asked, (requestCode, permissions, grantResults) ->
                results.add(requestCode + " " + permissions[0] + " " + grantResults[0]));
        Activity proxy = startedProxy(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);

        // The system answers the proxy.
        proxy.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // PERMISSION_GRANTED is 0, hence the trailing 0; after answering, the proxy must finish
        // itself.
        assertEquals(List.of(code + " " + asked[0] + " 0"), results);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void activitiesAreStartedAndResultsComeThroughProxyActivity() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"));
        AppHost.startActivity(view);
        // A plain startActivity goes straight through the current activity without the proxy, and
        // assertSame checks the very same Intent is passed on.
        assertSame(view, shadowOf(activity).getNextStartedActivity());

        AppHost.openApplicationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent must point at the app's own package through a package: URI.
        assertEquals("package:com.alrero.creamaster", settings.getDataString());

        Intent pick = new Intent(Intent.ACTION_PICK);
        AppHost.startActivityForResult(pick, 77, (requestCode, resultCode, data) ->
                results.add(requestCode + " " + resultCode + " " + data.getStringExtra("picked")));
        Activity proxy = startedProxy(activity);
        ShadowActivity.IntentForResult forResult = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, forResult.intent.getAction());
        assertEquals(77, forResult.requestCode);

        shadowOf(proxy).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "it"));
        // Activity.RESULT_OK is -1, so the result travels from the proxy to the callback as "77 -1
        // it", after which the proxy finishes.
        assertEquals(List.of("77 -1 it"), results);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void withoutActivityRequestsAnswerAtOnce() {
        // Tearing the activity down leaves AppHost with no current activity, the case this test
        // covers.
        game.pause().stop().destroy();
        assertNull(AppHost.getCurrentActivity());

        AppHost.requestPermissions(5, new String[] {"a", "b"}, (requestCode, permissions, grantResults) ->
                results.add(requestCode + " " + grantResults[0] + " " + grantResults[1]));
        AppHost.startActivityForResult(new Intent(), 6, (requestCode, resultCode, data) ->
                results.add(requestCode + " " + resultCode + " " + data));
        AppHost.startActivity(new Intent());
        assertFalse(AppHost.shouldShowRequestPermissionRationale("a"));

        // With no activity both requests answer at once: 255 for each of the two permissions, and
        // result code 0 with null data; startActivity and the rationale check just return.
        assertEquals(List.of("5 255 255", "6 0 null"), results);
    }

    @Test
    public void unitySendMessageReachesTheUnityPlayer() {
        // UnityPlayer.UnitySendMessage logs each message under the tag Unity, so the log shows
        // what was sent; the two-argument form is expected to send an empty message.
        AppHost.unitySendMessage("Game", "OnEvent", "payload");
        AppHost.unitySendMessage("Game", "OnNull");
        // With inUnityPlayer cleared, the third message must not be sent, so only two log entries
        // are expected.
        AppHost.inUnityPlayer = false;
        AppHost.unitySendMessage("Game", "OutsideUnity", "x");

        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            sent.add(item.msg);
        assertEquals(List.of("UnitySendMessage Game.OnEvent(\"payload\")", "UnitySendMessage Game.OnNull(\"\")"), sent);
    }

    @Test
    public void lifecycleListenersGetEventsUntilRemoved() {
        Recorder deferred = new Recorder("deferred");
        Recorder immediate = new Recorder("immediate");
        AppHost host = new AppHost();
        host.addActivityLifecycleListener(deferred);
        // The expected list fits the one-argument add and remove taking effect only once the main
        // looper runs: deferred misses the first pause, gets resumed after immediate, and still
        // gets the second pause before the idle removes it.
        host.addActivityLifecycleListener(immediate, true);
        game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        game.resume();
        host.removeActivityLifecycleListener(immediate, true);
        host.removeActivityLifecycleListener(deferred);
        game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        game.stop().destroy();

        assertEquals(List.of("immediate paused", "immediate resumed", "deferred resumed", "deferred paused"), results);
    }

    /**
     * Tags each lifecycle event with the recorder's name; the activity argument is ignored, so
     * only event order and which listener got it are checked.
     */
    private class Recorder implements ActivityLifecycleListener {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        private void record(Activity activity, String event) {
            results.add(name + " " + event);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { record(activity, "created"); }
        @Override public void onActivityStarted(Activity activity) { record(activity, "started"); }
        @Override public void onActivityResumed(Activity activity) { record(activity, "resumed"); }
        @Override public void onActivityPaused(Activity activity) { record(activity, "paused"); }
        @Override public void onActivityStopped(Activity activity) { record(activity, "stopped"); }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { record(activity, "saved"); }
        @Override public void onActivityDestroyed(Activity activity) { record(activity, "destroyed"); }
    }
}
