/*
 * A click on an item of WatchActivity's screen, chosen by a kind code: 0 starts a goal of the list,
 * 1 starts the mission sent by the phone, and 2 asks the phone to finish its active workout (the
 * item is then that workout's id).
 */
package state;

import com.ixrodor.game.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemClickHandler implements Function0<Unit> {
    private final WatchActivity activity;
    private final Object item;
    private final int kind;

    public ItemClickHandler(WatchActivity activity, Object item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 2) {
            try {
                AppState.sendToPhone(activity, new JSONObject().put("finish", item));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            activity.requestGoalStart((JSONObject) item);
        }
        return Unit.INSTANCE;
    }
}
