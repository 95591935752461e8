/*
 * Track / Stop tracking on a step goal of WatchActivity's list: tracks the goal's key, or stops
 * tracking when that key is already the tracked one, and renders again.
 */
package state;

import com.ixrodor.game.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class TrackClickHandler implements Function0<Unit> {
    private final WatchActivity activity;
    private final String selfKey;
    private final JSONObject goal;

    public TrackClickHandler(WatchActivity activity, String selfKey, JSONObject goal) {
        this.activity = activity;
        this.selfKey = selfKey;
        this.goal = goal;
    }

    @Override
    public Unit invoke() {
        String key = goal.optString("key");
        AppState.prefs(activity).edit().putString("track", key.equals(selfKey) ? "" : key).apply();
        activity.render();
        return Unit.INSTANCE;
    }
}
