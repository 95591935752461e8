/*
 * Shared setup for the watch tests: before each test it resets the DataLayer, connects a node
 * "phone" and keeps every /iv/live message, parsed, in live in arrival order. After each test it
 * resets the data layer again and restores the static WorkoutService and AppState fields, which
 * would otherwise carry over between tests run in the same JVM.
 */
package com.ixrodor.game;

import android.content.Context;

import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import state.AppState;

/** The watch tests' shared setup: a connected phone node whose /iv/live messages are kept. */
public abstract class WearTestSupport {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final List<JSONObject> live = new ArrayList<>();

    @Before
    public void connectPhone() {
        DataLayer.reset();
        DataLayer.connect("phone", "Phone", true);
        Wearable.getMessageClient(context).addListener(event -> {
            // Messages on any other path are ignored.
            if (event.getPath().equals("/iv/live")) live.add(json(event.getData()));
        });
    }

    @After
    public void tearDown() {
        DataLayer.reset();
        WorkoutService.instance = null;
        AppState.offline = new JSONObject();
        AppState.workoutError = "";
        AppState.pendingMission = null;
        AppState.onChanged = null;
    }

    protected static JSONObject json(byte[] data) {
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The listener cannot throw checked exceptions, so data that is not valid JSON becomes
            // an AssertionError, which fails the test where it happens.
            throw new AssertionError(e);
        }
    }
}
