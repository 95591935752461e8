/*
 * Checks that the Health Connect permissions-rationale intent, limited to this app's package,
 * resolves to HealthPrivacy. It then checks that the activity launched with that intent shows a
 * text notice whose first link is the expected privacy page.
 */
package com.ixrodor.game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthPrivacyTest {
    @Test
    public void healthConnectRationaleOpensTheLinkedNotice() {
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
            .setPackage("com.ixrodor.game");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(rationale, 0);
        assertEquals(HealthPrivacy.class.getName(), found.activityInfo.name);
        HealthPrivacy screen = Robolectric.buildActivity(HealthPrivacy.class, rationale).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Relies on the layout being a ScrollView as the content root's first child, with the
        // notice TextView as its first child; any other layout makes these casts fail.
        TextView notice = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertEquals("https://studio.example/privacy/", notice.getUrls()[0].getURL());
    }
}
