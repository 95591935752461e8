/*
 * The watch app's shared state, kept in statics so that WatchActivity and WorkoutService see the
 * same values: the goals synced from the phone, the status line of the main screen, the mission
 * waiting to start and the tracked goal (in prefs). Events for the phone are kept in prefs under
 * their "/iv/event/" path until the data layer has taken them as data items; the live state and
 * replies go to the phone as messages on "/iv/live".
 */
package state;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.Timer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class AppState {
    /**
     * Invoked after the saved state changes; WatchActivity installs it in onStart and clears it in
     * onStop.
     */
    public static Function0<?> onChanged;
    /**
     * The "/iv/goals" payload synced from the phone: "goals", "limit" and "active".
     */
    public static JSONObject offline = new JSONObject();
    /**
     * The status line that the main screen shows while no workout runs.
     */
    public static String workoutError = "";
    /**
     * The goal of a start command from the phone; cleared when a goal is applied or dismissed.
     */
    public static JSONObject pendingMission;
    /**
     * Timer of pending work for the current goal; cancelled when a goal is applied and when the
     * service ends.
     */
    public static Timer actions;

    private AppState() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("iron_vice", Context.MODE_PRIVATE);
    }

    /**
     * The key of the goal that this player tracks (TrackClickHandler), or "" when none is.
     */
    public static String goalKey(Context context) {
        return prefs(context).getString("track", "");
    }

    /**
     * Keeps the event in prefs under its path and puts it as a data item for the phone; the stored
     * copy is removed once the data layer has taken the item.
     */
    public static void acceptTelemetry(Context context, String path, String json) {
        prefs(context).edit().putString(path, json).apply();
        PutDataRequest request = PutDataRequest.create(path).setData(json.getBytes(StandardCharsets.UTF_8)).setUrgent();
        Wearable.getDataClient(context).putDataItem(request).addOnSuccessListener(new SuccessListenerAdapter(1, stored -> {
            prefs(context).edit().remove((String) stored).apply();
            return Unit.INSTANCE;
        }));
    }

    /**
     * Stores an event for the phone at a new path under "/iv/event/{name}/".
     */
    public static void put(Context context, String name, JSONObject value) {
        acceptTelemetry(context, "/iv/event/" + name + "/" + System.currentTimeMillis(), value.toString());
    }

    /**
     * Sends the message on "/iv/live" to every nearby connected node; with none, nothing is sent.
     */
    public static void sendToPhone(Context context, JSONObject message) {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        Wearable.getNodeClient(context).getConnectedNodes().addOnSuccessListener(new SuccessListenerAdapter(0, node -> {
            Wearable.getMessageClient(context).sendMessage(((Node) node).getId(), "/iv/live", data);
            return Unit.INSTANCE;
        }));
    }

    /**
     * Sends the live state to the phone and tells the screen that it changed.
     */
    public static void save(Context context, JSONObject state) {
        sendToPhone(context, state);
        if (onChanged != null) onChanged.invoke();
    }
}
