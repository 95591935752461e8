package com.ixrodor.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the apps under Robolectric with the stand-ins and prints what their screens show. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Launches WatchActivity as a new user would and prints its screen; buttons in brackets. */
    @Test
    public void watch() {
        WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WatchActivity screen:");
        for (int i = 0; i < activity.bodyLayout.getChildCount(); i++) {
            View view = activity.bodyLayout.getChildAt(i);
            if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
            else if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        }
    }
}
