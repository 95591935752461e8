/*
 * Runs after a render has been laid out: gives the scroll view the focus, so that the watch's rotary
 * input scrolls the new list.
 */
package state;

import com.ixrodor.game.WatchActivity;

public final class PostRenderTask implements Runnable {
    private final WatchActivity activity;

    public PostRenderTask(WatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scrollView.requestFocus();
    }
}
