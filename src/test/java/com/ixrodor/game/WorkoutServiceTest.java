/*
 * Drives WorkoutService under Robolectric with fake heart-rate and step-counter sensors and the
 * in-process Wear data layer, then checks its status text, active time, notification and saved
 * summaries. Each test starts the service through start, feeds readings with pulse or stepCounter,
 * sends phone commands with control, and moves time with idle. The main looper runs queued work
 * only when idled, and message delivery is posted there, so every send is followed by an idle
 * before asserting. summaries reads back what the service stored under the summary path.
 */
package com.ixrodor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import state.AppState;

@RunWith(RobolectricTestRunner.class)
public class WorkoutServiceTest extends WearTestSupport {
    private final Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private ShadowSensorManager sensors;

    @Before
    public void addSensors() {
        sensors = shadowOf(context.getSystemService(SensorManager.class));
        sensors.addSensor(heart);
        sensors.addSensor(counter);
    }

    /**
     * Creates the service with the goal JSON as the "goal" extra and calls onStartCommand directly
     * with start id 1; idle(0) then runs what the start posted, so callers get a started service.
     */
    private WorkoutService start(String goal) {
        ServiceController<WorkoutService> controller = Robolectric.buildService(WorkoutService.class,
            new Intent(context, WorkoutService.class).putExtra("goal", goal)).create();
        WorkoutService service = controller.get();
        service.onStartCommand(controller.getIntent(), 0, 1);
        idle(0);
        return service;
    }

    /**
     * Advances the paused main looper's clock by the given seconds and runs each task due by then;
     * idle(0) runs only what is already due.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sends {"action": action} from node "phone" on /iv/control; the data layer posts delivery to
     * the main looper, so the idle(0) is what hands it to the service.
     */
    private void control(String action) throws Exception {
        Wearable.getMessageClient(context).sendMessage("phone", "/iv/control",
            new JSONObject().put("action", action).toString().getBytes(StandardCharsets.UTF_8));
        idle(0);
    }

    private void pulse(float bpm) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(heart, new float[] {bpm}).build(), heart);
    }

    /**
     * The step counter reports a running total, so tests pass raw counter values, not step deltas.
     */
    private void stepCounter(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {value}).build(), counter);
    }

    /**
     * Collects the stored items under /iv/event/summary/, parsed with json, in the order the data
     * layer first stored their paths.
     */
    private List<JSONObject> summaries() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        DataItemBuffer items = Wearable.getDataClient(context).getDataItems().getResult();
        for (DataItem item : items) {
            if (item.getUri().getPath().startsWith("/iv/event/summary/")) found.add(json(item.getData()));
        }
        return found;
    }

    @Test
    public void startsInTheForegroundWithTheOngoingNotification() throws Exception {
        WorkoutService service = start("{\"label\":\"Squats\",\"limit\":120}");
        assertEquals(service, WorkoutService.instance);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(notification.extras.getBundle("android.wearable.ongoingactivities.EXTENSIONS"));
        assertTrue(service.ready);
        assertEquals("Strength", service.kind);
        assertTrue(service.statusText(), service.statusText().endsWith("Effort paused · 120+ bpm"));
        assertEquals("Squats", live.get(live.size() - 1).getString("label"));
    }

    @Test
    public void controlMessagesPauseResumeAndFinishWithSummary() throws Exception {
        WorkoutService service = start("{\"key\":\"g1\",\"limit\":100,\"ms\":90500}");
        pulse(130);
        Thread.sleep(5);
        idle(2);
        // Two idled seconds at 130 bpm count as 2 active seconds; the 90500 ms target is shown as
        // 91 s.
        assertEquals("2 / 91 s\n130 bpm\nProvisional", service.statusText());
        // A body that is not JSON; the pause sent after it still takes effect.
        Wearable.getMessageClient(context).sendMessage("phone", "/iv/control", "oops".getBytes(StandardCharsets.UTF_8));
        control("pause");
        assertTrue(service.paused);
        assertTrue(service.statusText().endsWith("Paused"));
        assertTrue(live.get(live.size() - 1).getBoolean("paused"));
        pulse(160);
        idle(2);
        // The 2 s while paused, including the 160 bpm pulse, add no active time.
        assertEquals(2000, service.activeMillis);
        control("resume");
        assertFalse(service.paused);
        pulse(110);
        idle(1);
        // One resumed second takes active time from 2000 to 3000 ms.
        assertEquals(3000, service.activeMillis);
        control("finish");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Workout saved · sync on phone", AppState.workoutError);
        JSONObject summary = summaries().get(0).getJSONObject("summary");
        // The counted pulses give (130 + 110) / 2 = 120 and a peak of 130, so the 160 read while
        // paused is left out.
        assertEquals(120, summary.getInt("avg"));
        assertEquals(130, summary.getInt("peak"));
        assertEquals(service.sessionId, summary.getString("id"));
        assertTrue(live.get(live.size() - 1).getBoolean("finished"));
    }

    @Test
    public void timedSetIsSavedWhenItsTimeIsReached() {
        WorkoutService service = start("{\"limit\":100,\"ms\":1500}");
        pulse(120);
        idle(2);
        assertTrue(service.setSaved);
        assertTrue(service.statusText().endsWith("Set saved · resting"));
        pulse(120);
        idle(2);
        // Two more seconds after the 1500 ms set is saved leave active time at 2000 ms.
        assertEquals(2000, service.activeMillis);
    }

    @Test
    public void walkCountsStepsIntoSegmentsAndShowsTheTrackedTarget() throws Exception {
        // Tracking walk1, the key of the goal below, is what makes the status show the 1000-step
        // target.
        AppState.prefs(context).edit().putString("track", "walk1").apply();
        WorkoutService service = start("{\"movement\":\"steps\",\"key\":\"walk1\",\"quantity\":1000}");
        assertEquals("Walk", service.kind);
        stepCounter(5000);
        // The first reading 5000 is the baseline, so 5350 gives 350 steps.
        stepCounter(5350);
        idle(1);
        assertTrue(service.statusText(), service.statusText().startsWith("350 / 1000 steps\n"));
        control("pause");
        stepCounter(5400);
        control("resume");
        // The 50 steps from 5350 to 5400 arrive while paused and are dropped; 5400 to 5450 adds
        // 50, for 350 + 50 = 400.
        stepCounter(5450);
        Thread.sleep(5);
        idle(1);
        assertEquals(400, service.steps);
        // A goal whose key is not the tracked one drops the target from the status.
        service.applyGoal(new JSONObject().put("movement", "steps").put("key", "other").put("quantity", 1000));
        assertTrue(service.statusText().startsWith("400 steps\n"));
        control("finish");
        JSONObject saved = summaries().get(0);
        assertEquals(400, saved.getJSONObject("summary").getInt("steps"));
        // Pausing split the walk into two parts, the second holding the 50 resumed steps.
        assertEquals(2, saved.getJSONArray("parts").length());
        assertEquals(50, saved.getJSONArray("parts").getJSONObject(1).getInt("steps"));
    }

    @Test
    public void finishWithoutActiveTimeOrBeforeReadySavesNoSummary() throws Exception {
        WorkoutService idleService = start("{}");
        control("finish");
        assertEquals("No active time recorded", AppState.workoutError);
        assertTrue(shadowOf(idleService).isStoppedBySelf());
        assertTrue(summaries().isEmpty());

        // Only created, never given onStartCommand: pause is ignored without stopping, and finish
        // stops it without marking it finished.
        WorkoutService early = Robolectric.buildService(WorkoutService.class).create().get();
        early.handleAction("pause");
        assertFalse(shadowOf(early).isStoppedBySelf());
        early.handleAction("finish");
        assertTrue(shadowOf(early).isStoppedBySelf());
        assertFalse(early.finished);
    }

    @Test
    public void onDestroyCancelsTheCoroutinesAndStopsListening() throws Exception {
        ServiceController<WorkoutService> controller = Robolectric.buildService(WorkoutService.class,
            new Intent(context, WorkoutService.class).putExtra("goal", "{}")).create().startCommand(0, 1);
        idle(0);
        WorkoutService service = controller.get();
        assertFalse(sensors.getListeners().isEmpty());
        controller.destroy();
        assertNull(WorkoutService.instance);
        assertTrue(service.scope.getCoroutineContext().get(Job.Key).isCancelled());
        // After destroy the control message changes nothing, and the sensor listeners are gone.
        control("pause");
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(service.paused);
    }
}
