/*
 * Runs the watch and phone apps under Robolectric and prints what they show to standard output
 * instead of asserting. watch walks WatchActivity's body layout in order. phone publishes
 * HealthConnectService, launches MainActivity through MainActivityTest's helpers, and prints the
 * web view class, the loaded URL, which plugins are present, the bundled index.html, and the
 * replies to three plugin calls.
 */
package com.ixrodor.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.server.healthconnect.HealthConnectService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the apps under Robolectric with the stand-ins and prints what their screens show. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Launches WatchActivity as a new user would and prints its screen; buttons in brackets. */
    @Test
    public void watch() {
        WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
        // Idling lets work posted during startup finish before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WatchActivity screen:");
        for (int i = 0; i < activity.bodyLayout.getChildCount(); i++) {
            View view = activity.bodyLayout.getChildAt(i);
            // Button is tested first because Button extends TextView; the other order would print
            // buttons without brackets.
            if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
            else if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        }
    }

    @Test
    public void phone() throws Exception {
        // Published before launch, so it is in place by the time the activity and its plugins are
        // created.
        HealthConnectService.publish();
        MainActivity activity = MainActivityTest.launch(null).get();
        System.out.println("MainActivity screen: " + activity.bridge.getWebView().getClass().getSimpleName()
            + " showing " + MainActivityTest.web(activity).getLastLoadedUrl());
        System.out.println("Plugins: Steps " + (activity.bridge.getPlugin("Steps") != null)
            + ", IronHealth " + (activity.bridge.getPlugin("IronHealth") != null)
            + ", App " + (activity.bridge.getPlugin("App") != null));
        // try-with-resources closes the asset stream, and the page is decoded as UTF-8.
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            System.out.println("Page:\n" + new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Each call uses its own callback id, so every printed reply can be matched to its call.
        System.out.println("App.getState -> " + MainActivityTest.post(activity, "App", "getState", "{}", "1"));
        System.out.println("IronHealth.status -> " + MainActivityTest.post(activity, "IronHealth", "status", "{}", "2"));
        System.out.println("IronHealth.watch -> " + MainActivityTest.post(activity, "IronHealth", "watch", "{}", "3"));
    }
}
