/*
 * WatchActivity's screen actions, chosen by a kind code: 0 renders, 1 shows the next page of goals
 * (More goals), 2 dismisses the mission, 3 goes back to the main screen, 4 opens the goal list at
 * its first page, 5 and 6 start a free walk or free strength workout, 7 opens the privacy notice
 * and 8 shows the previous page.
 */
package state;

import android.content.Intent;

import com.ixrodor.game.HealthPrivacy;
import com.ixrodor.game.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class ActionHandler implements Function0<Unit> {
    private final WatchActivity activity;
    private final int kind;

    public ActionHandler(WatchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        try {
            switch (kind) {
                case 1: activity.page++; break;
                case 2: AppState.pendingMission = null; break;
                case 3: activity.inDetail = false; break;
                case 4: activity.inDetail = true; activity.page = 0; break;
                case 5: activity.requestGoalStart(new JSONObject().put("movement", "steps")); return Unit.INSTANCE;
                case 6: activity.requestGoalStart(new JSONObject()); return Unit.INSTANCE;
                case 7: activity.startActivity(new Intent(activity, HealthPrivacy.class)); return Unit.INSTANCE;
                case 8: activity.page--; break;
                default: break;
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        activity.render();
        return Unit.INSTANCE;
    }
}
