/*
 * Hands activity and permission results for a legacy request code to the Capacitor plugin that
 * claimed it. The bridge and the plugin keep these steps to their own package, where
 * BridgeActivity calls them; MainActivity, which does BridgeActivity's work, reaches them here.
 */
package com.getcapacitor;

import android.content.Intent;

public final class PluginResults {

    private PluginResults() {}

    public static boolean onActivityResult(Bridge bridge, int requestCode, int resultCode, Intent data) {
        return bridge.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(Plugin plugin, int requestCode, String[] permissions, int[] grantResults) {
        plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
