/*
 * Tests the "IronHealth" plugin end to end. Each test posts calls through the bridge's
 * "androidBridge" JavaScript interface, as the web app does, and then runs the main looper. Each
 * script evaluated on the web view is parsed and kept as an answer. Answers are matched to calls
 * by callback id, and listener calls stay saved on the bridge so that their later events arrive
 * under the same id. Health records go through the published HealthConnectService, and wearable
 * traffic goes through DataLayer, both of which start afresh before each test.
 */
package com.ixrodor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AttributionSource;
import android.content.Intent;
import android.content.res.AssetManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Length;
import android.health.connect.internal.datatypes.RecordInternal;
import android.net.Uri;
import android.os.Looper;

import com.android.server.healthconnect.HealthConnectService;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HealthPluginTest {
    /**
     * A fixed instant, so that record times and the "since" bounds are the same on every run.
     */
    private static final Instant T0 = Instant.ofEpochMilli(1_700_000_000_000L);
    private MainActivity activity;
    private HealthConnectService health;
    /**
     * Holds every answer seen during the test, in arrival order; answersTo filters it by callback
     * id.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Compared by reference, so a script is collected once for each new string the web view
     * reports.
     */
    private String lastScript;
    private int ids;

    @Before
    public void start() {
        DataLayer.reset();
        health = HealthConnectService.publish();
        activity = MainActivityTest.launch(null).get();
    }

    /** Posts a call as the web app does; returns its callback id. */
    private String post(String method, String options) throws Exception {
        // Pre-increment, so the first call of a test is "cb1". The id is returned without waiting;
        // its answer is gathered later by until.
        String id = "cb" + ++ids;
        ((MessageHandler) shadowOf(activity.bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("callbackId", id)
            .put("pluginId", "IronHealth").put("methodName", method).put("options", new JSONObject(options))
            .put("type", "message").toString());
        return id;
    }

    /** Runs the main looper task by task, keeping every answer sent to the web view, until done or 5 s. */
    private void until(BooleanSupplier done) throws Exception {
        ShadowWebView web = shadowOf(activity.bridge.getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Between rounds it sleeps 5 ms so that work on other threads can post to the looper. It
        // gives up after 5 s even when done is still false, and answer's get(0) then throws.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(5)) {
            while (!main.isIdle()) {
                main.runOneTask();
                // The answer is the text between the first '(' and the last character, so a script
                // of the form f({...}) yields {...}.
                String script = web.getLastEvaluatedJavascript();
                if (script != null && script != lastScript) {
                    answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)));
                }
                lastScript = script;
            }
            // done is checked only once the looper is idle.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
        }
    }

    private List<JSONObject> answersTo(String id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : answers) if (answer.optString("callbackId").equals(id)) found.add(answer);
        return found;
    }

    /**
     * Only the first answer counts; later events under the same id are ignored here.
     */
    private JSONObject answer(String id) throws Exception {
        until(() -> !answersTo(id).isEmpty());
        return answersTo(id).get(0);
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /**
     * An addListener call is saved rather than answered, so the wait is for the saved call.
     */
    private String listen(String event) throws Exception {
        String id = post("addListener", "{\"eventName\":\"" + event + "\"}");
        until(() -> activity.bridge.getSavedCall(id) != null);
        return id;
    }

    /**
     * Wraps the text form of value as a string option, so value("not json") becomes {"value":"not
     * json"}.
     */
    private static String value(Object value) throws Exception {
        return new JSONObject().put("value", value.toString()).toString();
    }

    /**
     * Builds count records one second apart, each 500 ms long, of 10 steps or 100 m, attributed to
     * pkg and marked with the recording method. It returns the uids that the insert callback
     * reports.
     */
    private List<String> insert(String pkg, int method, Instant time, int count, boolean distance) throws Exception {
        Metadata metadata = new Metadata.Builder().setRecordingMethod(method).build();
        List<RecordInternal<?>> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Instant at = time.plusSeconds(i);
            records.add((distance ? new DistanceRecord.Builder(metadata, at, at.plusMillis(500), Length.fromMeters(100)).build()
                : new StepsRecord.Builder(metadata, at, at.plusMillis(500), 10).build()).toRecordInternal());
        }
        List<String> stored = new ArrayList<>();
        health.insertRecords(new AttributionSource.Builder(1).setPackageName(pkg).build(), new RecordsParcel(records),
            new IInsertRecordsResponseCallback.Default() {
                @Override public void onResult(InsertRecordsResponseParcel response) { stored.addAll(response.getUids()); }
            });
        return stored;
    }

    private JSONObject authorize(boolean write, boolean grant) throws Exception {
        // The previous request is kept so that a new one can be told apart by identity.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        String id = post("authorize", "{\"write\":" + write + "}");
        until(() -> shadowOf(activity).getLastRequestedPermission() != before);
        HealthConnectService.answer(activity, grant);
        return answer(id);
    }

    @Test
    public void authorizeAsksForTheChosenSetAndStatusReportsWhatIsGranted() throws Exception {
        // Before any request, neither read nor write is granted.
        assertEquals("{\"read\":false,\"write\":false}", call("status", "{}").getJSONObject("data").toString());
        JSONObject denied = authorize(true, false);
        // Asking for write requests only the exercise and distance write permissions.
        assertArrayEquals(new String[] {"android.permission.health.WRITE_EXERCISE", "android.permission.health.WRITE_DISTANCE"},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("{\"read\":false,\"write\":false}", denied.getJSONObject("data").toString());
        // Granting write turns on only write; a later read grant leaves write on.
        assertEquals("{\"read\":false,\"write\":true}", authorize(true, true).getJSONObject("data").toString());
        assertEquals("{\"read\":true,\"write\":true}", authorize(false, true).getJSONObject("data").toString());
    }

    @Test
    public void readListsOtherAppsRecordedIdsOverSeveralPages() throws Exception {
        // The app's own record and another app's manual entry are inserted but must not appear in
        // the result.
        insert(activity.getPackageName(), Metadata.RECORDING_METHOD_ACTIVELY_RECORDED, T0, 1, false);
        insert("com.other.tracker", Metadata.RECORDING_METHOD_MANUAL_ENTRY, T0, 1, false);
        // A thousand records from one app, so the read has to go through several pages.
        List<String> steps = insert("com.other.tracker", Metadata.RECORDING_METHOD_ACTIVELY_RECORDED, T0, 1000, false);
        List<String> distance = insert("com.other.watch", Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, T0, 1, true);
        // Without the read grant, the payload has an empty list for each of the four types.
        assertEquals("{\"StepsRecord\":[],\"DistanceRecord\":[],\"ExerciseSessionRecord\":[],\"HeartRateRecord\":[]}",
            call("read", "{}").getJSONObject("data").getJSONObject("payload").toString());

        authorize(false, true);
        JSONObject all = call("read", "{}").getJSONObject("data").getJSONObject("payload");
        // List.toString gives [a, b], so quotes are dropped and commas spaced to compare the ids
        // in order.
        assertEquals(steps.toString(), all.getJSONArray("StepsRecord").toString().replace("\"", "").replace(",", ", "));
        assertEquals(distance.get(0), all.getJSONArray("DistanceRecord").getString(0));
        // Records start at seconds 0 to 999 after T0, so a bound of 900 s keeps 100 step records
        // and drops the distance record at T0.
        JSONObject since = call("read", "{\"since\":" + T0.plusSeconds(900).toEpochMilli() + "}")
            .getJSONObject("data").getJSONObject("payload");
        assertEquals(100, since.getJSONArray("StepsRecord").length());
        assertEquals(0, since.getJSONArray("DistanceRecord").length());
    }

    @Test
    public void exportWorkoutStoresTheSessionWithItsOffset() throws Exception {
        JSONObject workout = new JSONObject().put("start", T0.toEpochMilli()).put("end", T0.plusSeconds(1800).toEpochMilli())
            .put("type", 56).put("title", "Night shift").put("offset", "+02:00");
        // The answer reports the record type and the exercise type 56 that was sent.
        assertEquals("{\"type\":\"ExerciseSessionRecord\",\"value\":56}", call("exportWorkout", value(workout)).getJSONObject("data").toString());

        List<Record> stored = new ArrayList<>();
        // Reads sessions starting in the first second after T0 directly from the service.
        health.readRecords(null, new ReadRecordsRequestParcel(new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                .setTimeRangeFilter(new TimeInstantRangeFilter.Builder().setStartTime(T0).setEndTime(T0.plusSeconds(1)).build()).build()),
            new IReadRecordsResponseCallback.Default() {
                @Override public void onResult(ReadRecordsResponseParcel response) {
                    response.getRecordsParcel().getRecords().forEach(record -> stored.add(record.toExternalRecord()));
                }
            });
        ExerciseSessionRecord session = (ExerciseSessionRecord) stored.get(0);
        // The "+02:00" offset becomes the session's end zone offset.
        assertEquals(ZoneOffset.ofHours(2), session.getEndZoneOffset());
        assertEquals("Night shift", session.getTitle().toString());
        assertEquals(activity.getPackageName(), session.getMetadata().getDataOrigin().getPackageName());
        // A workout that has only a start is rejected.
        assertFalse(call("exportWorkout", value("{\"start\":1}")).getBoolean("success"));
    }

    @Test
    public void saveWatchApkCopiesTheAssetToTheChosenDocument() throws Exception {
        Uri target = Uri.parse("content://documents/watch.apk");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes written to the target document are captured in copy.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, copy);
        String id = post("saveWatchApk", "{}");
        // Waits until the plugin has launched the document picker.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.getAction());
        assertEquals("Iron-Vice-Wear.apk", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The picker returns the target, which starts the copy.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(answer(id).getBoolean("success"));
        assertArrayEquals(activity.getAssets().open("Iron-Vice-Wear.apk").readAllBytes(), copy.toByteArray());

        String cancelled = post("saveWatchApk", "{}");
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A cancelled picker still resolves the call, but without data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JSONObject empty = answer(cancelled);
        assertTrue(empty.getBoolean("success"));
        assertFalse(empty.has("data"));
    }

    @Test
    public void saveWatchApkRejectsWhenTheWatchBuildIsAbsent() throws Exception {
        // A build without the watch APK: the activity's resources offer no app assets at all.
        Object resources = ReflectionHelpers.getField(activity.getResources(), "mResourcesImpl");
        // Swaps the resources' AssetManager for an empty one, so opening the APK asset fails.
        ReflectionHelpers.setField(resources, "mAssets", new AssetManager.Builder().build());
        assertEquals("NO_WATCH_APK", call("saveWatchApk", "{}").getJSONObject("error").getString("code"));
    }

    @Test
    public void publishAndCommandReachTheWatch() throws Exception {
        // The hub is connected with false and the watch with true; watchReportsANearbyNode shows
        // that only the latter counts as connected.
        DataLayer.connect("phone-side", "Hub", false);
        DataLayer.connect("watch-1", "Watch", true);
        List<MessageEvent> got = new ArrayList<>();
        Wearable.getMessageClient(activity).addListener(got::add);
        // The payload arrives on "/iv/live" as the bytes of its text.
        call("publish", value(new JSONObject().put("id", "watch-1").put("payload", "{\"hr\":72}")));
        call("command", value(new JSONObject().put("topic", "/iv/control").put("payload", "pause")));
        // Both messages are sent off the looper, so the wait is for them to arrive.
        until(() -> got.size() == 2);
        assertEquals("/iv/live", got.get(0).getPath());
        assertEquals("{\"hr\":72}", new String(got.get(0).getData()));
        assertEquals("watch-1", got.get(1).getSourceNodeId());
        // A command arrives with its topic as the path and its payload as the data.
        assertEquals("/iv/control pause", got.get(1).getPath() + " " + new String(got.get(1).getData()));
        // A publish value that is not JSON is rejected, and so is a command without a topic.
        assertFalse(call("publish", value("not json")).getBoolean("success"));
        assertFalse(call("command", value("{\"payload\":\"pause\"}")).getBoolean("success"));
    }

    @Test
    public void watchReportsANearbyNode() throws Exception {
        // With no node, and then with only a node connected with false, connected stays false.
        assertFalse(call("watch", "{}").getJSONObject("data").getBoolean("connected"));
        DataLayer.connect("phone-side", "Hub", false);
        assertFalse(call("watch", "{}").getJSONObject("data").getBoolean("connected"));
        DataLayer.connect("watch-1", "Watch", true);
        assertTrue(call("watch", "{}").getJSONObject("data").getBoolean("connected"));
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Lists the paths of the stored data items in the order the data client returns them.
        for (DataItem item : Wearable.getDataClient(activity).getDataItems().getResult()) paths.add(item.getUri().getPath());
        return paths;
    }

    @Test
    public void settingsAndAckWorkOnDataItems() throws Exception {
        // The settings are stored as the "value" string of a DataMap at "/iv/settings".
        call("settings", value("{\"goal\":5}"));
        DataItem settings = Wearable.getDataClient(activity).getDataItems().getResult().get(0);
        assertEquals("/iv/settings", settings.getUri().getPath());
        assertEquals("{\"goal\":5}", DataMap.fromByteArray(settings.getData()).getString("value"));

        Wearable.getDataClient(activity).putDataItem(PutDataRequest.create("/iv/event/1"));
        Wearable.getDataClient(activity).putDataItem(PutDataRequest.create("/iv/event/2"));
        // ack with no path removes only the event items, while ack with a path removes that item.
        call("ack", "{}");
        assertEquals(List.of("/iv/settings"), paths());
        call("ack", "{\"path\":\"/iv/settings\"}");
        assertEquals(List.of(), paths());
    }

    @Test
    public void pendingFiresOnceForChangedEventItems() throws Exception {
        String listener = listen("pending");
        // An event item is put, then a non-event item, then the event item is deleted; these three
        // changes must give one "pending" event.
        Wearable.getDataClient(activity).putDataItem(PutDataRequest.create("/iv/event/7"));
        Wearable.getDataClient(activity).putDataItem(PutDataRequest.create("/iv/goals"));
        Wearable.getDataClient(activity).deleteDataItems(Uri.parse("wear:/iv/event/7"));
        // A condition that is always true runs the looper until it is idle once.
        until(() -> true);
        assertEquals(1, answersTo(listener).size());
    }

    @Test
    public void liveForwardsLiveMessages() throws Exception {
        DataLayer.connect("phone", "Phone", true);
        String listener = listen("live");
        // Only the "/iv/live" message is forwarded, and its data is delivered as a JSON object.
        Wearable.getMessageClient(activity).sendMessage("phone", "/iv/control", "{\"x\":1}".getBytes());
        Wearable.getMessageClient(activity).sendMessage("phone", "/iv/live", "{\"bpm\":90}".getBytes());
        until(() -> true);
        List<JSONObject> events = answersTo(listener);
        assertEquals(1, events.size());
        assertEquals("{\"bpm\":90}", events.get(0).getJSONObject("data").toString());
    }
}
