/*
 * Builds a Wear OS screen entirely in code as a vertical list inside a ScrollView, and rebuilds
 * the whole list on every render call. onStart replays stored "/iv/event/" preferences into
 * AppState, listens for Wearable messages and data items, posts refreshTask and renders; onStop
 * removes all of these. Goals synced as the "/iv/goals" data item and start commands sent as
 * "/iv/control" messages are stored in AppState before the screen is re-rendered. The inDetail
 * flag switches render between a main screen and a six-per-page goal list. requestGoalStart checks
 * the age and sensor permissions before it starts or reuses WorkoutService.
 */
package com.ixrodor.game;

import state.ActionHandler;
import state.AppState;
import state.DataItemsCallback;
import state.ItemClickHandler;
import state.PostRenderTask;
import state.RefreshTask;
import state.ServiceClickHandler;
import state.SuccessListenerAdapter;
import state.TrackClickHandler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchActivity extends Activity implements MessageClient.OnMessageReceivedListener, DataClient.OnDataChangedListener {
    public static final int STABLE = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on mainHandler in onStart and removed in onStop, so the two calls must stay paired.
     */
    public final RefreshTask refreshTask = new RefreshTask(0, this);
    public LinearLayout bodyLayout;
    public ScrollView scrollView;
    public TextView statusText;
    /**
     * False shows the main screen and true shows the paged goal list; several error paths reset it
     * to false before rendering.
     */
    public boolean inDetail;
    /**
     * Zero-based page index into the goal list, which shows six goals per page.
     */
    public int page;
    /**
     * Goal held while a permission request is open; onRequestPermissionsResult resumes it and then
     * clears it.
     */
    public JSONObject pendingGoal;
    public final int accent = Color.rgb(74, 239, 235);

    public final int alertNeutral = Color.rgb(255, 115, 119);

    @Override
    public void onCreate(Bundle saved) {
        // AndroidX requires installSplashScreen to run before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(saved);
        // The single container that render empties and refills; its padding is converted from dp
        // to pixels by dp().
        bodyLayout = new LinearLayout(this);
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        bodyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        bodyLayout.setPadding(dp(20), dp(30), dp(20), dp(42));

        scrollView = new ScrollView(this);
        scrollView.addView(bodyLayout);
        scrollView.setBackgroundColor(Color.BLACK);
        scrollView.setVerticalScrollBarEnabled(true);
        setContentView(scrollView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handler stays installed only between onStart and onStop, where it is set back to
        // null.
        AppState.onChanged = new ActionHandler(this, 0);
        SharedPreferences prefs = AppState.prefs(this);
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            String storedKey = stored.getKey();
            // String.valueOf turns stored values that are not strings into text before
            // AppState.acceptTelemetry sees them.
            if (storedKey.startsWith("/iv/event/")) AppState.acceptTelemetry(this, storedKey, String.valueOf(stored.getValue()));
        }
        Wearable.getMessageClient(this).addListener(this);
        Wearable.getDataClient(this).addListener(this);
        // The listener only reports later changes, so the data items that already exist are
        // fetched once and passed to DataItemsCallback.
        Wearable.getDataClient(this).getDataItems().addOnSuccessListener(new SuccessListenerAdapter(2, new DataItemsCallback(this)));
        mainHandler.post(refreshTask);
        render();
    }

    @Override
    public void onStop() {
        AppState.onChanged = null;
        mainHandler.removeCallbacks(refreshTask);
        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Android delivers an empty results array when the request is interrupted. Only results[0]
        // is checked, and requestGoalStart puts the primary permission first in its request.
        if (results.length == 0 || Integer.valueOf(results[0]) != PackageManager.PERMISSION_GRANTED) {
            AppState.workoutError = "Sensor access denied";
            inDetail = false;
            render();
        } else if (pendingGoal != null) {
            // Goes through requestGoalStart again, which checks the permission again before it
            // starts anything.
            requestGoalStart(pendingGoal);
        }
        // Cleared in both branches, so a denied goal is not retried later.
        pendingGoal = null;
    }

    @Override
    public void onDataChanged(DataEventBuffer buffer) {
        for (DataEvent event : buffer) {
            // Only TYPE_CHANGED events are applied, so deleted items are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) applyDataItem(event.getDataItem());
        }
    }

    public void applyDataItem(DataItem item) {
        try {
            if (Objects.equals(item.getUri().getPath(), "/iv/goals")) {
                // Replaces AppState.offline with the UTF-8 JSON payload as a whole; items at any
                // other path are ignored.
                AppState.offline = new JSONObject(new String(item.getData(), StandardCharsets.UTF_8));
                AppState.workoutError = "Goals synced";
                // The goal list is not rebuilt while it is open; the new goals appear on the next
                // render.
                if (!inDetail) render();
            }
        } catch (JSONException ignored) {
            // A payload that is not a JSON object is ignored, and the goals stay as they were.
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        try {
            if (!"/iv/control".equals(event.getPath())) return;
            JSONObject message = new JSONObject(new String(event.getData(), StandardCharsets.UTF_8));
            if (!"start".equals(message.optString("action"))) return;
            // getJSONObject throws if "goal" is missing, so no state changes and no confirmation
            // is sent.
            AppState.pendingMission = message.getJSONObject("goal");
            inDetail = false;
            render();
            // The confirmation goes to the phone only after the mission has been stored and shown.
            AppState.sendToPhone(this, new JSONObject().put("confirm", true));
        } catch (JSONException ignored) {
            // A payload that is not a JSON object, or a start without a goal, is ignored.
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void render() {
        try {
            bodyLayout.removeAllViews();
            // The old status view is discarded by removeAllViews; statusText is set again only
            // when a service exists.
            statusText = null;
            WorkoutService service = WorkoutService.instance;
            String selfKey = AppState.goalKey(this);
            // A missing "goals" array gives an empty list rather than an error.
            JSONArray array = AppState.offline.optJSONArray("goals");
            List<JSONObject> goals = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) goals.add(array.getJSONObject(i));
            addText("IRON VICE", 17, alertNeutral).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

            if (!inDetail) {
                JSONObject mission = AppState.pendingMission;
                // The mission card shows when no service exists, or when the service is running
                // and not stopping.
                if (mission != null && (service == null || service.ready && !service.finished)) {
                    String name = mission.optString("title");
                    addHeading(this, name, 6);
                    addButton("Start \u00b7 " + mission.optString("label"), true, new ItemClickHandler(this, mission, 1));
                    addButton("Dismiss", false, new ActionHandler(this, 2));
                }
                if (service != null) {
                    // Falls back to service.kind when the goal has no "label".
                    String actionLabel = service.goal.optString("label", service.kind);
                    addHeading(this, actionLabel, 4);
                    statusText = addText(service.statusText(), 17, accent);
                    addButton(service.paused ? "Resume" : "Pause", false, new ServiceClickHandler(service, 0));
                    addButton("Finish workout", true, new ServiceClickHandler(service, 1));
                } else {
                    addText(AppState.workoutError, 13, accent);
                    String phoneWorkout = AppState.offline.optString("active");
                    // The finish button appears only when the synced "active" value is a non-empty
                    // string.
                    if (phoneWorkout.length() > 0) addButton("Finish phone workout", false, new ItemClickHandler(this, phoneWorkout, 2));
                }
                JSONObject personal = null;
                // Picks the first goal whose "key" equals this player's key.
                for (JSONObject goal : goals) {
                    if (Objects.equals(goal.optString("key"), selfKey)) { personal = goal; break; }
                }
                if (personal != null) addHeading(this, "Tracking \u00b7 " + personal.optString("title"), 6);
                // The button is accented only when no workout service exists.
                addButton("Mission goals \u00b7 " + goals.size(), service == null, new ActionHandler(this, 4));
                if (service == null) {
                    addButton("Free walk", false, new ActionHandler(this, 5));
                    addButton("Free strength", false, new ActionHandler(this, 6));
                    addButton("Privacy", false, new ActionHandler(this, 7));
                }
            } else {
                addButton("Back", false, new ActionHandler(this, 3));
                int pageSize = 6;
                if (page > 0) addButton("Previous", false, new ActionHandler(this, 8));
                // Skips page*6 goals and then takes up to six: page 2 of 20 goals shows goals 12
                // to 17. A page past the end gives an empty list.
                List<JSONObject> visible = CollectionsKt.take(CollectionsKt.drop(goals, page * pageSize), pageSize);
                for (JSONObject goal : visible) {
                    String key = goal.optString("key");
                    boolean own = selfKey.equals(key);
                    boolean freeSteps = Objects.equals(goal.optString("movement"), "steps");
                    String name = goal.optString("title");
                    addText(name, 14, accent);
                    // Step goals get a track toggle. It reads "Stop tracking" when the goal's key
                    // is this player's own key.
                    if (freeSteps) addButton(own ? "Stop tracking" : "Track \u00b7 " + goal.optInt("quantity") + " steps", false, new TrackClickHandler(this, selfKey, goal));
                    // Start is offered when no service exists, or for a non-step goal while the
                    // service is running and not stopping.
                    if (service == null || !freeSteps && service.ready && !service.finished) {
                        // Rounds "ms" up to whole seconds: 1500 gives (1500+999)/1000 = 2s, and 0
                        // gives 0s.
                        String label = freeSteps ? "Start walk" : goal.optString("label") + " \u00b7 " + ((goal.optLong("ms") + 999) / 1000) + "s";
                        addButton(label, false, new ItemClickHandler(this, goal, 0));
                    }
                }
                // With 13 goals, page 1 shows More because 12 < 13; page 2 does not because 18 is
                // not less than 13.
                if ((page + 1) * pageSize < goals.size()) addButton("More goals", true, new ActionHandler(this, 1));
                if (goals.isEmpty()) addHeading(this, "Accept a mission on the phone first.", 6);
            }
            // Posting to scrollView runs PostRenderTask after the new views have been laid out.
            scrollView.post(new PostRenderTask(this));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void requestGoalStart(JSONObject goal) {
        boolean walking = Objects.equals(goal.optString("movement"), "steps");
        // The goal's "limit" wins over the synced "limit"; if both are absent the value is 0,
        // which blocks non-step goals.
        int age = goal.optInt("limit", AppState.offline.optInt("limit"));
        if (!walking && age <= 0) {
            AppState.workoutError = "Set your age on the phone first";
            inDetail = false;
            render();
            return;
        }
        // Only this primary permission is checked; the extra permissions below are only added to
        // the request.
        String permission = walking ? Manifest.permission.ACTIVITY_RECOGNITION : Manifest.permission.BODY_SENSORS;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            pendingGoal = goal;
            // The primary permission is listed first so that results[0] in the callback refers to
            // it. The callback does not check request code 3.
            List<String> permis = new ArrayList<>(Arrays.asList(permission));
            if (walking) permis.add(Manifest.permission.BODY_SENSORS);
            if (Build.VERSION.SDK_INT >= 33) permis.add(Manifest.permission.POST_NOTIFICATIONS);
            requestPermissions(permis.toArray(new String[0]), 3);
            return;
        }
        inDetail = false;
        WorkoutService service = WorkoutService.instance;
        // With no service running, the goal is passed as a JSON string extra to a new foreground
        // service, and nothing is rendered here.
        if (service == null) {
            Intent intent = new Intent(this, WorkoutService.class)
                .putExtra("goal", goal.toString());
            startForegroundService(intent);
            return;
        }
        // A running service is reused only for a non-step goal while it is running and not
        // stopping.
        if (!service.ready || walking || service.finished) {
            AppState.workoutError = "Finish the active workout first";
            render();
            return;
        }
        service.applyGoal(goal);
    }

    /**
     * Returns the view so callers can restyle it or keep it, as render does with statusText.
     */
    public TextView addText(String text, float sp, int color) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setText(text);
        view.setPadding(0, dp(3), 0, dp(4));
        bodyLayout.addView(view);
        return view;
    }

    public void addButton(String text, boolean accented, Function0<?> action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinHeight(dp(48));
        button.setTextColor(accented ? Color.BLACK : Color.WHITE);
        button.setPadding(dp(9), dp(6), dp(9), dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(24));
        background.setColor(accented ? accent : Color.rgb(44, 36, 68));
        button.setBackground(background);
        // The action's return value is ignored; the click only invokes it.
        button.setOnClickListener(view -> action.invoke());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(5);
        bodyLayout.addView(button, params);
    }

    // Bit 2 of flags selects the smaller text size.
    public static void addHeading(WatchActivity activity, String text, int flags) {
        // Flags 6 has bit 2 set and gives 14sp; flags 4 does not and gives 15sp.
        activity.addText(text, (flags & 2) != 0 ? 14 : 15, Color.WHITE);
    }

    /**
     * Multiplies by the screen density and truncates the result: 3 at density 1.5 gives 4.5, which
     * becomes 4.
     */
    public int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast does not check anything, so the original exception is
        // thrown unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)", and the method never returns.
        throw (T) thrown;
    }
}
