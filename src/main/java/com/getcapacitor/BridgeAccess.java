/*
 * The steps of building a bridge and of handing it results that Capacitor keeps to its own
 * package, where BridgeActivity and Bridge.Builder take them. MainActivity, which does their work
 * itself, reaches them here: attaching the Cordova web view, and giving activity and permission
 * results for a legacy request code to the plugin that claimed it.
 */
package com.getcapacitor;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;

public final class BridgeAccess {

    private BridgeAccess() {}

    public static void setCordovaWebView(Bridge bridge, CordovaWebView cordovaWebView) {
        bridge.setCordovaWebView(cordovaWebView);
    }

    public static boolean onActivityResult(Bridge bridge, int requestCode, int resultCode, Intent data) {
        return bridge.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(Plugin plugin, int requestCode, String[] permissions, int[] grantResults) {
        plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
