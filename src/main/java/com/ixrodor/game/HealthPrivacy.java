/*
 * Builds the whole screen in code from a ScrollView that wraps a single TextView holding a fixed
 * notice about health data. Web addresses in that text become tappable links. No layout resource
 * is inflated, and the saved Bundle is passed to the superclass without being read here.
 */
package com.ixrodor.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows the health data notice as scrollable text. */
public final class HealthPrivacy extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        // The text view is built from the scroll view's context, which is this activity, so both
        // views resolve the same theme.
        TextView text = new TextView(scroll.getContext());
        // These padding values are raw pixels, not dp, so the visible margins change with screen
        // density.
        text.setPadding(48, 80, 48, 48);
        // The single-argument setTextSize uses scaled sp units, so the text follows the user's
        // font size setting.
        text.setTextSize(18);
        // The auto-link mask takes effect when text is set, so it must come before setText for the
        // URL at the end to become a link.
        text.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        text.setText("Iron Vice · Health data\n\n"
                + "With your permission the game reads steps, exercise sessions and distance "
                + "to track walks, award progress and prevent duplicate rewards. Heart rate "
                + "supplies average and peak readings for your workout history.\n\n"
                + "Iron Vice keeps summary data and progress on this device. Paired watches "
                + "exchange your goals and workouts with this phone. No health data is sent to "
                + "an Iron Vice server or used for ads.\n\n"
                + "Optional export saves only your Iron Vice exercise sessions and measured "
                + "distance to Health Connect. Other apps with permission can read these "
                + "records.\n\n"
                + "In You → Settings → Connections you can stop syncing and delete local "
                + "summaries. Game progress and records needed to prevent duplicate rewards "
                + "remain. Clear app storage to erase the entire local save. Manage permissions "
                + "and exported records separately in Health Connect.\n\n"
                + "Full privacy policy · https://studio.example/privacy/");
        // A ScrollView accepts only one direct child, which here is this TextView.
        scroll.addView(text);
        setContentView(scroll);
    }
}
