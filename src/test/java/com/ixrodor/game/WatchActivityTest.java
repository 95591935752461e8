/*
 * Drives WatchActivity under Robolectric against the connected phone node and the live message
 * list that WearTestSupport sets up. putGoals writes a /iv/goals data item the way the phone does,
 * and messages to /iv/control stand for phone commands. screen reads the body layout's text top to
 * bottom, and click presses a button by its exact label. The tests cover the main screen, replay
 * of stored events, goal paging, malformed input, permission handling, handing goals to a running
 * WorkoutService, step tracking, and finishing a phone workout from the watch.
 */
package com.ixrodor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.AppState;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest extends WearTestSupport {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WatchActivity start() {
        WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
        // Idling after setup lets work posted during startup, such as reading stored data items,
        // settle before the screen is read.
        idle();
        return activity;
    }

    private void putGoals(JSONObject payload) {
        Wearable.getDataClient(context).putDataItem(PutDataRequest.create("/iv/goals")
            .setData(payload.toString().getBytes(StandardCharsets.UTF_8)));
        // Idling lets the activity's data listener react before the test continues.
        idle();
    }

    private static JSONObject goals(int count) throws Exception {
        JSONArray array = new JSONArray();
        // Goal i gets key "g" + i, title "Goal " + i, label Lift and ms 1500, which the list shows
        // as "Lift · 2s".
        for (int i = 0; i < count; i++) array.put(new JSONObject().put("key", "g" + i).put("title", "Goal " + i).put("label", "Lift").put("ms", 1500));
        return new JSONObject().put("goals", array).put("limit", 30);
    }

    private static List<String> screen(WatchActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < activity.bodyLayout.getChildCount(); i++) {
            View view = activity.bodyLayout.getChildAt(i);
            // Buttons extend TextView, so their labels appear too, and empty texts keep their
            // place, which is why the main screen includes "".
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void click(WatchActivity activity, String text) {
        for (int i = 0; i < activity.bodyLayout.getChildCount(); i++) {
            View view = activity.bodyLayout.getChildAt(i);
            // Matches the whole label exactly, and the first matching button wins.
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        // The failure lists the current texts, which shows what the screen held instead.
        throw new AssertionError("No button " + text + " in " + screen(activity));
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private WorkoutService runningService(String goal) {
        WorkoutService service = Robolectric.buildService(WorkoutService.class,
            new Intent(context, WorkoutService.class).putExtra("goal", goal)).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test
    public void startShowsTheMainScreen() {
        WatchActivity activity = start();
        assertEquals(List.of("IRON VICE", "", "Mission goals · 0", "Free walk", "Free strength", "Privacy"), screen(activity));
        click(activity, "Privacy");
        // The Privacy button must open HealthPrivacy, the same screen that the rationale intent
        // reaches.
        assertEquals(HealthPrivacy.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedEventsAreReplayedAsDataItemsForThePhone() throws Exception {
        // The key is a data path; on start the watch must put it as a data item with the same path
        // and payload, then remove it from the preferences.
        AppState.prefs(context).edit().putString("/iv/event/summary/1", "{\"summary\":{}}").apply();
        start();
        DataItem item = Wearable.getDataClient(context).getDataItems().getResult().get(0);
        assertEquals("/iv/event/summary/1", item.getUri().getPath());
        assertEquals("{\"summary\":{}}", new String(item.getData(), StandardCharsets.UTF_8));
        assertFalse(AppState.prefs(context).contains("/iv/event/summary/1"));
    }

    @Test
    public void goalsArePagedSixAPage() throws Exception {
        // Thirteen goals split into pages of six: Goal 0 to 5, then 6 to 11, then 12 alone, so
        // only the middle page has both Previous and More goals.
        putGoals(goals(13));
        WatchActivity activity = start();
        // Goals already synced before start make the status line read "Goals synced" instead of
        // the empty text.
        assertTrue(screen(activity).contains("Goals synced"));
        click(activity, "Mission goals · 13");
        List<String> first = screen(activity);
        // Index 0 is the title, so Back comes first on every goal page, and Previous follows it on
        // later pages.
        assertEquals("Back", first.get(1));
        assertTrue(first.contains("Goal 5") && !first.contains("Goal 6") && !first.contains("Previous"));
        assertTrue(first.contains("Lift · 2s"));
        click(activity, "More goals");
        assertEquals("Previous", screen(activity).get(2));
        assertTrue(screen(activity).contains("Goal 6") && screen(activity).contains("More goals"));
        click(activity, "More goals");
        assertTrue(screen(activity).contains("Goal 12") && !screen(activity).contains("More goals"));
        click(activity, "Previous");
        assertTrue(screen(activity).contains("Goal 11"));
        click(activity, "Back");
        putGoals(goals(2));
        // A new goals item arriving while the activity runs updates the count without a restart.
        assertTrue(screen(activity).contains("Mission goals · 2"));
    }

    @Test
    public void emptyGoalListAsksForAMission() {
        WatchActivity activity = start();
        click(activity, "Mission goals · 0");
        assertEquals(List.of("IRON VICE", "Back", "Accept a mission on the phone first."), screen(activity));
    }

    @Test
    public void startMessageShowsTheMissionAndConfirmsToThePhone() throws Exception {
        WatchActivity activity = start();
        JSONObject goal = new JSONObject().put("title", "Leg day").put("label", "Squats");
        // A start message from the phone node must show the mission with a "Start · <label>"
        // button and send a confirm message back on /iv/live.
        Wearable.getMessageClient(context).sendMessage("phone", "/iv/control",
            new JSONObject().put("action", "start").put("goal", goal).toString().getBytes(StandardCharsets.UTF_8));
        idle();
        assertTrue(screen(activity).contains("Leg day"));
        assertTrue(screen(activity).contains("Start · Squats"));
        assertTrue(live.get(0).getBoolean("confirm"));
        click(activity, "Dismiss");
        // Dismiss clears the pending mission, so the mission no longer appears on screen.
        assertNull(AppState.pendingMission);
        assertFalse(screen(activity).contains("Leg day"));
    }

    @Test
    public void malformedGoalsAndStartMessagesAreIgnored() {
        WatchActivity activity = start();
        // Neither text that is not JSON nor a start message without a goal may change the screen,
        // set a mission or send anything to the phone.
        Wearable.getDataClient(context).putDataItem(PutDataRequest.create("/iv/goals").setData("oops".getBytes(StandardCharsets.UTF_8)));
        for (String payload : new String[] {"oops", "{\"action\":\"start\"}"}) {
            Wearable.getMessageClient(context).sendMessage("phone", "/iv/control", payload.getBytes(StandardCharsets.UTF_8));
        }
        idle();
        assertEquals(List.of("IRON VICE", "", "Mission goals · 0", "Free walk", "Free strength", "Privacy"), screen(activity));
        assertNull(AppState.pendingMission);
        assertTrue(live.isEmpty());
    }

    @Test
    public void walkAsksForPermissionsAndStartsTheServiceOnceGranted() {
        WatchActivity activity = start();
        click(activity, "Free walk");
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS,
            Manifest.permission.POST_NOTIFICATIONS}, requested);
        // PERMISSION_GRANTED is 0, so the last two entries are granted in both runs and only the
        // first entry decides the outcome.
        activity.onRequestPermissionsResult(3, requested, new int[] {PackageManager.PERMISSION_DENIED, 0, 0});
        assertTrue(screen(activity).contains("Sensor access denied"));
        assertNull(shadowOf(activity).getNextStartedService());

        // A fresh activity keeps the denial message from the first half out of the second.
        activity = start();
        click(activity, "Free walk");
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        activity.onRequestPermissionsResult(3, requested, new int[] {PackageManager.PERMISSION_GRANTED, 0, 0});
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(WorkoutService.class.getName(), started.getComponent().getClassName());
        // A free walk starts the service with only the steps movement as its goal.
        assertEquals("{\"movement\":\"steps\"}", started.getStringExtra("goal"));
    }

    @Test
    public void strengthNeedsTheAge() {
        // Sensor access is granted, so the refusal comes only from the missing age, and no request
        // or service start happens.
        grant(Manifest.permission.BODY_SENSORS);
        WatchActivity activity = start();
        click(activity, "Free strength");
        assertTrue(screen(activity).contains("Set your age on the phone first"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void runningServiceIsReusedOnlyForStrengthGoals() throws Exception {
        grant(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION);
        putGoals(goals(1));
        // The service runs with a Squats goal before the activity starts, so the main screen must
        // show that workout instead of the free options.
        WorkoutService service = runningService("{\"label\":\"Squats\"}");
        WatchActivity activity = start();
        assertTrue(screen(activity).contains("Squats"));
        assertTrue(screen(activity).contains(service.statusText()));
        assertFalse(screen(activity).contains("Free walk"));

        // A step mission cannot replace a running strength workout; the error is recorded and the
        // service keeps its goal.
        AppState.pendingMission = new JSONObject().put("title", "Walk mission").put("label", "Walk").put("movement", "steps");
        activity.render();
        click(activity, "Start · Walk");
        assertEquals("Finish the active workout first", AppState.workoutError);
        assertEquals("Squats", service.goal.getString("label"));

        click(activity, "Mission goals · 1");
        // Choosing a strength goal hands it to the running service instead of starting a new one,
        // and clears any pending mission.
        click(activity, "Lift · 2s");
        assertEquals("g0", service.goal.getString("key"));
        assertNull(AppState.pendingMission);
        assertNull(shadowOf(activity).getNextStartedService());
        // Advancing the main looper's clock by one second lets delayed redraws run, after which
        // the new goal's label shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(screen(activity).contains("Lift"));

        click(activity, "Pause");
        assertTrue(service.paused);
        click(activity, "Resume");
        assertFalse(service.paused);
        click(activity, "Finish workout");
        assertTrue(service.finished);
    }

    @Test
    public void stepGoalsCanBeTracked() throws Exception {
        JSONObject walk = new JSONObject().put("key", "w1").put("title", "Morning walk").put("movement", "steps").put("quantity", 500);
        putGoals(new JSONObject().put("goals", new JSONArray().put(walk)));
        WatchActivity activity = start();
        click(activity, "Mission goals · 1");
        // A step goal with quantity 500 gets a Track button, and tracking shows on the main screen
        // as "Tracking · <title>".
        click(activity, "Track · 500 steps");
        click(activity, "Back");
        assertTrue(screen(activity).contains("Tracking · Morning walk"));
        click(activity, "Mission goals · 1");
        click(activity, "Stop tracking");
        assertTrue(screen(activity).contains("Track · 500 steps"));
        // Stopping clears the stored goal key to the empty string.
        assertEquals("", AppState.goalKey(activity));
    }

    @Test
    public void phoneWorkoutCanBeFinishedFromTheWatch() throws Exception {
        // An "active" id in the goals item offers a finish button, and pressing it sends that id
        // to the phone under "finish".
        putGoals(new JSONObject().put("active", "run-7"));
        WatchActivity activity = start();
        click(activity, "Finish phone workout");
        assertEquals("run-7", live.get(0).getString("finish"));
    }
}
