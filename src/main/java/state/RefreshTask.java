/*
 * Keeps WatchActivity's screen current while it is started: renders and posts itself again a second
 * later. The kind code 0 is the only one.
 */
package state;

import com.ixrodor.game.WatchActivity;

public final class RefreshTask implements Runnable {
    private final WatchActivity activity;

    public RefreshTask(int kind, WatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.render();
        activity.mainHandler.postDelayed(this, 1000);
    }
}
