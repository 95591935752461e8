/*
 * Drives MainActivity and its Capacitor Bridge under Robolectric. launch fixes the system WebView
 * package and then runs the activity lifecycle, with or without a saved bundle. post feeds a JSON
 * message into the "androidBridge" JavaScript interface the way the page does, and answer and
 * until pump the main looper until the web view receives a new script. The tests check plugin
 * registration and page load, replies to calls, App state events on stop and restart, forwarding
 * of unmatched activity and permission results to a Cordova plugin, and a pending call that
 * survives activity recreation.
 */
package com.ixrodor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the phone app on a device whose system WebView is version 120. */
    static ActivityController<MainActivity> launch(Bundle saved) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // The package is set before the activity is built, so the bridge created during setup
        // already sees version 120.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // setup(saved) passes the bundle through onCreate and restoreInstanceState, which is how
        // the recreation test hands the old activity's pending call to the new one.
        return saved == null ? controller.setup() : controller.setup(saved);
    }

    static ShadowWebView web(MainActivity activity) {
        // The shadow exposes the last loaded URL, the last evaluated script and the registered
        // JavaScript interfaces, which every helper below reads.
        return shadowOf(activity.bridge.getWebView());
    }

    /** Posts a call as the web app's native bridge does and returns the script sent back. */
    static String post(MainActivity activity, String plugin, String method, String options, String id) {
        // The current script is captured first, so answer can tell the reply apart from whatever
        // was evaluated earlier.
        String before = web(activity).getLastEvaluatedJavascript();
        MessageHandler handler = (MessageHandler) web(activity).getJavascriptInterface("androidBridge");
        // options is spliced in raw, so it must already be JSON object text, and id is inserted
        // without escaping.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer(activity, before);
    }

    /** Runs the main looper until the web view gets a script other than before, for up to 5 s. */
    static String answer(MainActivity activity, String before) {
        // The comparison is by reference, so any newly evaluated string counts as a change even if
        // its text is the same; after the 5 s limit the last script is returned anyway and the
        // caller's assertion reports it.
        until(() -> web(activity).getLastEvaluatedJavascript() != before);
        return web(activity).getLastEvaluatedJavascript();
    }

    /** Plugin calls run on the bridge's own thread, so the main looper is run until done holds. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        // The looper is idled before the first check, so queued work runs at least once, and each
        // round then sleeps 5 ms to let the bridge thread post its result.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end && sleep());
    }

    /**
     * Returns whether the nap finished, so it can sit in the loop condition; an interrupt ends the
     * wait early.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(5);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Test
    public void launchRegistersPluginsAndLoadsThePage() {
        MainActivity activity = launch(null).get();
        Bridge bridge = activity.bridge;
        assertNotNull(bridge.getPlugin("Steps"));
        assertNotNull(bridge.getPlugin("IronHealth"));
        assertNotNull(bridge.getPlugin("App"));
        assertTrue(web(activity).getLastLoadedUrl().startsWith("https://localhost"));
    }

    @Test
    public void pluginCallAnswersTheWebView() {
        MainActivity activity = launch(null).get();
        String reply = post(activity, "App", "getState", "{}", "41");
        // The reply must carry the same callback id 41, and it reports isActive true because setup
        // left the activity resumed.
        assertTrue(reply, reply.contains("\"callbackId\":\"41\"") && reply.contains("\"isActive\":true"));
    }

    @Test
    public void stopAndResumeTellAppStateChange() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // The listener is registered under callback id 7, so later appStateChange events are
        // delivered with that id.
        post(activity, "App", "addListener", "{\"eventName\":\"appStateChange\"}", "7");
        String before = web(activity).getLastEvaluatedJavascript();
        // Pausing and then stopping triggers the isActive false event; restarting is checked only
        // through the bridge's App state, not through a second message.
        controller.pause().stop();
        String stopped = answer(activity, before);
        assertTrue(stopped, stopped.contains("\"callbackId\":\"7\"") && stopped.contains("\"isActive\":false"));
        assertTrue(!activity.bridge.getApp().isActive());
        controller.restart().start().resume();
        assertTrue(activity.bridge.getApp().isActive());
    }

    @Test
    public void resultsForUnknownCodesReachCordova() {
        MainActivity activity = launch(null).get();
        // A one-element slot each for the activity-result and permission-result request codes,
        // held in an array so the anonymous plugin can write to it.
        int[] seen = new int[2];
        CordovaPlugin cordova = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                seen[0] = requestCode;
            }

            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                seen[1] = requestCode;
            }
        };
        activity.bridge.cordovaInterface.setActivityResultCallback(cordova);
        // 4242 is not a code the bridge issued to any plugin, so the result must fall through to
        // the Cordova callback.
        activity.onActivityResult(4242, 0, null);
        String[] permissions = {"android.permission.ACTIVITY_RECOGNITION"};
        activity.bridge.cordovaInterface.requestPermissions(cordova, 77, permissions);
        // The code used by the system permission request is read back rather than assumed to be
        // 77, and the test expects the plugin to see 77 again.
        int mapped = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(mapped, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(4242, seen[0]);
        assertEquals(77, seen[1]);
    }

    @Test
    public void pendingCallIsSavedAndAnsweredAfterRecreation() {
        MainActivity activity = launch(null).get();
        post(activity, "IronHealth", "saveWatchApk", "{}", "9");
        // saveWatchApk starts an activity for result; its request code is kept to deliver the
        // result to the recreated activity.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // The saved bundle names the plugin and method awaiting the result, which lets the new
        // bridge route it to the right call.
        assertEquals("IronHealth", saved.getString("capacitorLastActivityPluginId"));
        assertEquals("saveWatchApk", saved.getString("capacitorLastActivityPluginMethod"));
        // The system kills the app while the chooser is open; the new activity gets the result.
        MainActivity recreated = launch(saved).get();
        Uri target = Uri.parse("content://documents/Iron-Vice-Wear.apk");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes to the target content URI land in copy, so the test can inspect what the plugin
        // wrote.
        shadowOf(recreated.getContentResolver()).registerOutputStream(target, copy);
        recreated.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(target));
        until(() -> copy.size() > 0);
        // The copy runs off the main thread, hence the wait for bytes; the first two bytes "PK"
        // are the ZIP signature that an APK file begins with.
        assertEquals("PK", new String(copy.toByteArray(), 0, 2));
    }
}
