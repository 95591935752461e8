/*
 * Hosts a web app inside a bridge that is built around the WebView in the inflated layout.
 * onCreate adds two local plugin classes to the bootstrap list. initBridge then appends plugins
 * declared in assets and in pluginClasses, sets up the Cordova compatibility layer, restores any
 * pending plugin call and finally publishes the bridge. Each lifecycle callback, activity result
 * and permission result is then forwarded through the bridge to every plugin and, where present,
 * to the Cordova web view. The bridge field stays null until initBridge reaches its end, and every
 * callback checks it first. While it is null, plugin dispatch is skipped.
 */
package com.ixrodor.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeAccess;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    /**
     * Extra plugin classes that initBridge appends after the asset-declared ones, so they come
     * last in the bridge's list.
     */
    public final ArrayList pluginClasses;
    /**
     * Counts onStart calls not yet matched by onStop. It never goes below zero, and dropping back
     * to zero in onStop marks the app inactive.
     */
    public int startCount;
    /**
     * Null until initBridge completes. A failed layout inflation leaves it null for the activity's
     * whole life.
     */
    public Bridge bridge;
    /**
     * The plugin class list that initBridge fills and builds the bridge from.
     */
    public final ArrayList bootstrap;

    public MainActivity() {
        startCount = 0;
        pluginClasses = new ArrayList<>();
        bootstrap = new ArrayList<>();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // The bridge maps the request code to a plugin handle. Null means no Capacitor plugin
            // claimed this code.
            PluginHandle handle = currentBridge.getPluginWithRequestCode(requestCode);
            boolean handled;
            if (handle != null && handle.getInstance() != null) {
                // If the plugin holds no call of its own, the bridge's pending call is attached
                // first. It may have been restored by initBridge after the activity was recreated,
                // so the plugin can still answer it; it is cleared after dispatch.
                handled = BridgeAccess.onActivityResult(currentBridge, requestCode, resultCode, data);
            } else {
                Logger.debug("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
                // Cordova plugins are the fallback. Their boolean says whether any of them
                // consumed the result.
                handled = currentBridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
            }

            // Only results that neither side handled reach the superclass.
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // Each plugin receives the new configuration. Iteration follows HashMap order, so no
            // order among plugins is guaranteed, here or in the other lifecycle callbacks.
            currentBridge.onConfigurationChanged(configuration);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // These two classes are added before initBridge runs, so they come ahead of the
        // asset-declared plugins in the list the bridge is built from.
        ArrayList setup = this.bootstrap;
        setup.add(StepsPlugin.class);
        setup.add(HealthPlugin.class);
        // initBridge calls super.onCreate itself, which is why this method does not.
        this.initBridge(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // Plugins get handleOnDestroy before the plugin thread is quit and before the Cordova
            // web view is torn down.
            currentBridge.onDestroy();

            Logger.debug("App destroyed");
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // The bridge's WebView has its child views removed and is then destroyed. After this it
            // must not be used, so the bridge cannot serve this activity again.
            currentBridge.onDetachedFromWindow();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bridge currentBridge = this.bridge;
        // initBridge also routes the launch intent through this method, so plugins see the
        // starting intent and later ones by the same path.
        if (currentBridge != null) {
            // The Cordova web view receives the intent after all Capacitor plugins.
            currentBridge.onNewIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // Cordova is told to keep running if the KeepRunning setting (looked up with fallback
            // true) is true, or if a Cordova plugin is still waiting for an activity result.
            currentBridge.onPause();

            Logger.debug("App paused");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            PluginHandle handle = currentBridge.getPluginWithRequestCode(requestCode);
            // Starts false, so a JSONException thrown by the Cordova path falls through to the
            // superclass call.
            boolean handled = false;
            if (handle == null) {
                Logger.debug("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
                try {
                    handled = currentBridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    Logger.debug("Error on Cordova plugin permissions request " + e.getMessage());
                }
            } else {
                // A matching Capacitor plugin always counts as handled, whatever it does with the
                // result.
                BridgeAccess.onRequestPermissionsResult(handle.getInstance(), requestCode, permissions, grantResults);
                handled = true;
            }

            if (!handled) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            currentBridge.onRestart();

            Logger.debug("App restarted");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // The bridge's App state is marked active and its listener (the App plugin) is told
            // before any plugin gets handleOnResume.
            currentBridge.getApp().fireStatusChange(true);
            // Unlike onPause, resume passes only the KeepRunning value to Cordova, without checking
            // for a pending activity result.
            currentBridge.onResume();

            Logger.debug("App resumed");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            // Only the bridge's pending call is persisted: its plugin id, its method name, its
            // options as JSON text, and the Bundle its plugin returns. When the plugin returns
            // null, nothing is written, so initBridge later finds no plugin id and restores no call.
            currentBridge.saveInstanceState(outState);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The count rises even while bridge is null, but onStop lowers it only when the bridge
        // exists.
        ++this.startCount;
        Bridge currentBridge = this.bridge;
        if (currentBridge != null) {
            currentBridge.onStart();

            Logger.debug("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.bridge != null) {
            // Example: with two overlapping starts, the first stop leaves 1 and changes nothing.
            // The second stop reaches 0, sets the active flag false and reports FALSE to the
            // listener.
            this.startCount = Math.max(0, this.startCount - 1);
            if (this.startCount == 0) {
                this.bridge.getApp().fireStatusChange(false);
            }

            this.bridge.onStop();

            Logger.debug("App stopped");
        }
    }

    public final void initBridge(Bundle savedState) {
        // super.onCreate runs here instead of in onCreate, so this method must be called exactly
        // once, from onCreate, before any view work.
        super.onCreate(savedState);
        ArrayList setup = this.bootstrap;
        // The same theme value is applied to both the application and the activity before
        // setContentView, so the inflated layout uses it.
        this.getApplication().setTheme(R.style.AppTheme_NoActionBar);
        this.setTheme(R.style.AppTheme_NoActionBar);
        try {
            // If this layout fails to inflate, a fallback layout is shown and the method returns.
            // The bridge then stays null, and every callback skips plugin dispatch.
            this.setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (Exception e) {
            this.setContentView(R.layout.no_webview);
            return;
        }

        // If loadPluginClasses throws, the error is logged and the bridge is still built, but with
        // none of this loader's classes.
        PluginManager pluginLoader = new PluginManager(this.getAssets());
        try {
            for (Class<? extends Plugin> pluginClass : pluginLoader.loadPluginClasses()) {
                setup.add(pluginClass);
            }
        } catch (PluginLoadException e) {
            Logger.error("Error loading plugins.", e);
        }

        Logger.debug("Starting BridgeActivity");
        // The plugin list order is now StepsPlugin, HealthPlugin, the asset-declared classes, then
        // pluginClasses.
        for (Class pluginClass : (ArrayList<Class>) this.pluginClasses) {
            setup.add(pluginClass);
        }

        ConfigXmlParser configParser = new ConfigXmlParser();
        MainActivity activity = this;
        configParser.parse(activity.getApplicationContext());
        // The parser's preferences and entries, filled by the call above, serve as the Cordova
        // plugin entries for everything below.
        CordovaPreferences preferences = configParser.getPreferences();
        activity.getIntent().getExtras();
        ArrayList pluginEntries = configParser.getPluginEntries();
        MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(activity);
        // On recreation the Cordova interface receives the saved Bundle before the Cordova web
        // view is initialised with it.
        Bundle restoredState = savedState;
        if (restoredState != null) {
            cordovaInterface.restoreInstanceState(restoredState);
        }
        WebView webView = activity.findViewById(R.id.webview);
        Context applicationContext = activity.getApplicationContext();
        MockCordovaWebViewImpl cordovaWebView = new MockCordovaWebViewImpl(applicationContext);
        cordovaWebView.init(cordovaInterface, pluginEntries, preferences, webView);
        org.apache.cordova.PluginManager pluginManager = cordovaWebView.getPluginManager();
        // The plugin manager is obtained only after init, so onCordovaInit has to follow it.
        cordovaInterface.onCordovaInit(pluginManager);
        ArrayList plugins = setup;
        MainActivity owner = this;
        Bridge newBridge = new Bridge(owner, webView, plugins, cordovaInterface, pluginManager, preferences, null);
        // Insets are applied only when the layout's view is a CapacitorWebView. The config value
        // adjustMarginsForEdgeToEdge then decides: "disable" skips, "force" always installs the
        // listener, "auto" installs it only on API 35 or later, and any other value installs nothing.
        if (webView instanceof CapacitorWebView) {
            CapacitorWebView capacitorWebView = (CapacitorWebView) webView;
            capacitorWebView.setBridge(newBridge);
            String edgeToEdge = newBridge.getConfig().adjustMarginsForEdgeToEdge();
            if (!edgeToEdge.equals("disable")) {
                boolean forced = edgeToEdge.equals("force");
                int sdk = Build.VERSION.SDK_INT;
                boolean automatic = false;
                // On Android 15+ "auto" applies insets unless the theme opts out of edge-to-edge
                if (sdk >= 35 && edgeToEdge.equals("auto")) {
                    TypedValue value = new TypedValue();
                    boolean resolved = capacitorWebView.getContext().getTheme()
                            .resolveAttribute(android.R.attr.windowOptOutEdgeToEdgeEnforcement, value, true);
                    // A nonzero data field means the boolean attribute is true. If the attribute
                    // does not resolve, automatic is set all the same. Example: "auto" on API 34
                    // installs nothing.
                    boolean optedOut = value.data != 0;
                    if (!resolved || !optedOut) {
                        automatic = true;
                    }
                }
                if (forced || automatic) {
                    // The web view's own handler sets its margins to the system bars and cutout.
                    capacitorWebView.edgeToEdgeHandler(newBridge);
                }
            }
        }

        // The Cordova web view is attached only after the bridge exists. Callbacks read it through
        // bridge once the field is assigned below.
        BridgeAccess.setCordovaWebView(newBridge, cordovaWebView);
        Bundle lastState = savedState;
        if (lastState != null) {
            // Rebuilds the call that onSaveInstanceState stored, with callback id "-1", so a later
            // onActivityResult can attach it to the plugin, and offers the plugin its saved Bundle.
            newBridge.restoreInstanceState(lastState);
        }

        // The bridge is assigned only at the end, so the onNewIntent call below sees it and
        // dispatches the launch intent.
        this.bridge = newBridge;
        newBridge.shouldKeepRunning();
        this.onNewIntent(this.getIntent());
    }
}
