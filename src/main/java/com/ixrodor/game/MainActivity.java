/*
 * Hosts a web app inside a bridge that is built around the WebView in the inflated layout.
 * onCreate adds two local plugin classes to the bootstrap list. initBridge then appends plugins
 * declared in assets and in pluginClasses, sets up the Cordova compatibility layer, restores any
 * pending plugin call and finally publishes the bridge. Each lifecycle callback, activity result
 * and permission result is then forwarded to every plugin handle in the bridge's map v and, where
 * present, to the Cordova web view m. The bridge field stays null until initBridge reaches its
 * end, and every callback checks it first. While it is null, plugin dispatch is skipped.
 */
package com.ixrodor.game;

import B1.Logger2;

import E.K;

import E1.w_2;

import F0.a_2;
import F0.d;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.C_2;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.D_2;
import com.getcapacitor.F_2;
import com.getcapacitor.G_2;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.e_2;
import com.getcapacitor.v_2;
import com.getcapacitor.y_2;
import com.google.android.gms.internal.measurement.K1_2;

import f.h_2;
import f.i_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONException;

import z2.J_2;
import z2.p_2;
import z2.s_2;

public class MainActivity extends i_2 {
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
    public e_2 bridge;
    /**
     * initBridge reads its fields back: a as the saved-state Bundle, b as the plugin class list, c
     * and e as lists handed to the bridge, and d as this activity.
     */
    public final w_2 bootstrap;

    public MainActivity() {
        ((d) n.c).e("androidx:appcompat", new a_2(this));
        h(new h_2(this));
        startCount = 0;
        pluginClasses = new ArrayList<>();
        bootstrap = new w_2(this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            // The bridge maps the request code to a plugin handle. Null means no Capacitor plugin
            // claimed this code.
            F_2 handle = currentBridge.b(requestCode);
            C_2 plugin;
            boolean handled;
            if (handle != null && (plugin = handle.e) != null) {
                // If the plugin holds no call of its own, the bridge's pending call y is attached
                // first. y may have been rebuilt by initBridge after the activity was recreated,
                // so the plugin can still answer it.
                if (plugin.getSavedCall() == null) {
                    D_2 savedCall = currentBridge.y;
                    if (savedCall != null) {
                        handle.e.saveCall(savedCall);
                    }
                }
                handle.e.handleOnActivityResult(requestCode, resultCode, data);
                // y is cleared after dispatch so a restored call is not handed to a later,
                // unrelated result.
                currentBridge.y = null;
                handled = true;
            } else {
                Logger2.d("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
                // Cordova plugins are the fallback. Their boolean says whether any of them
                // consumed the result.
                handled = currentBridge.l.onActivityResult(requestCode, resultCode, data);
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
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            // Each handle's plugin e receives the new configuration. Iteration follows HashMap
            // order, so no order among plugins is guaranteed, here or in the other lifecycle
            // loops.
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                handle.e.handleOnConfigurationChanged(configuration);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // These two classes are added before initBridge runs, so they come ahead of the
        // asset-declared plugins in the list the bridge is built from.
        w_2 setup = this.bootstrap;
        ((ArrayList) setup.b).add(StepsPlugin.class);
        ((ArrayList) setup.b).add(HealthPlugin.class);
        // initBridge calls super.onCreate itself, which is why this method does not.
        this.initBridge(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                // Plugins get handleOnDestroy before r is quit and before the Cordova web view is
                // torn down.
                handle.e.handleOnDestroy();
            }

            currentBridge.r.quitSafely();
            s_2 cordovaWebView = currentBridge.m;
            if (cordovaWebView != null) {
                cordovaWebView.handleDestroy();
            }

            Logger2.d("App destroyed");
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            // The bridge's WebView k has its child views removed and is then destroyed. After this
            // it must not be used, so the bridge cannot serve this activity again.
            WebView webView = currentBridge.k;
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        e_2 currentBridge = this.bridge;
        // initBridge also routes the launch intent through this method, so plugins see the
        // starting intent and later ones by the same path.
        if (currentBridge != null) {
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                handle.e.handleOnNewIntent(intent);
            }

            s_2 cordovaWebView = currentBridge.m;
            if (cordovaWebView != null) {
                // The Cordova web view receives the intent after all Capacitor plugins.
                cordovaWebView.onNewIntent(intent);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                handle.e.handleOnPause();
            }

            if (currentBridge.m != null) {
                // Cordova is told to keep running if the KeepRunning setting (looked up with
                // fallback true) is true, or if a Cordova plugin is still waiting for an activity
                // result.
                boolean keepRunning = currentBridge.n.a("KeepRunning", true)
                        || currentBridge.l.getActivityResultCallback() != null;
                currentBridge.m.handlePause(keepRunning);
            }

            Logger2.d("App paused");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            F_2 handle = currentBridge.b(requestCode);
            // Starts false, so a JSONException thrown by the Cordova path falls through to the
            // superclass call.
            boolean handled = false;
            if (handle == null) {
                Logger2.d("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
                try {
                    handled = currentBridge.l.handlePermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    Logger2.d("Error on Cordova plugin permissions request " + e.getMessage());
                }
            } else {
                // A matching Capacitor plugin always counts as handled, whatever it does with the
                // result.
                handle.e.handleRequestPermissionsResult(requestCode, permissions, grantResults);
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
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                handle.e.handleOnRestart();
            }

            Logger2.d("App restarted");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            // The bridge's p carries an active flag a and an optional listener b. b must be null
            // or an N0.a_2 for the cast below to succeed.
            K1_2 appState = currentBridge.p;
            appState.a = true;
            N0.a_2 stateListener = (N0.a_2) appState.b;
            if (stateListener != null) {
                // The listener is told the app became active before any plugin handle gets
                // handleOnResume.
                AppPlugin.d(stateListener.a, Boolean.TRUE);
            }
            e_2 resumedBridge = this.bridge;
            for (F_2 handle : (Collection<F_2>) resumedBridge.v.values()) {
                handle.e.handleOnResume();
            }

            s_2 cordovaWebView = resumedBridge.m;
            if (cordovaWebView != null) {
                // Unlike onPause, resume passes only the KeepRunning value, without checking for a
                // pending activity result.
                cordovaWebView.handleResume(resumedBridge.n.a("KeepRunning", true));
            }

            Logger2.d("App resumed");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            Logger2.d("Saving instance state!");
            // Only the bridge's pending call y is persisted: its plugin id, its method name, its
            // options as JSON text, and the Bundle its plugin returns.
            D_2 lastCall = currentBridge.y;
            if (lastCall != null) {
                HashMap plugins = currentBridge.v;
                String pluginId = lastCall.b;
                F_2 handle = (F_2) plugins.get(pluginId);
                if (handle != null) {
                    Bundle pluginState = handle.e.saveInstanceState();
                    String methodName = lastCall.d;
                    // When the plugin returns null, nothing is written, so initBridge later finds
                    // no plugin id and restores no call.
                    if (pluginState != null) {
                        outState.putString("capacitorLastActivityPluginId", pluginId);
                        outState.putString("capacitorLastActivityPluginMethod", methodName);
                        outState.putString("capacitorLastPluginCallOptions", lastCall.e.toString());
                        outState.putBundle("capacitorLastPluginCallBundle", pluginState);
                        // Returning here skips the warning below, which is logged only when the
                        // plugin had no state to save.
                        return;
                    }
                    Logger2.g("Couldn't save last " + pluginId + "'s Plugin " + methodName + " call");
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The count rises even while bridge is null, but onStop lowers it only when the bridge
        // exists.
        ++this.startCount;
        e_2 currentBridge = this.bridge;
        if (currentBridge != null) {
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                handle.e.handleOnStart();
            }

            s_2 cordovaWebView = currentBridge.m;
            if (cordovaWebView != null) {
                cordovaWebView.handleStart();
            }

            Logger2.d("App started");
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
                K1_2 appState = this.bridge.p;
                appState.a = false;
                N0.a_2 stateListener = (N0.a_2) appState.b;
                if (stateListener != null) {
                    AppPlugin.d(stateListener.a, Boolean.FALSE);
                }
            }

            e_2 currentBridge = this.bridge;
            for (F_2 handle : (Collection<F_2>) currentBridge.v.values()) {
                handle.e.handleOnStop();
            }

            s_2 cordovaWebView = currentBridge.m;
            if (cordovaWebView != null) {
                cordovaWebView.handleStop();
            }

            Logger2.d("App stopped");
        }
    }

    public final void initBridge(Bundle savedState) {
        // super.onCreate runs here instead of in onCreate, so this method must be called exactly
        // once, from onCreate, before any view work.
        super.onCreate(savedState);
        w_2 setup = this.bootstrap;
        // The saved Bundle is stored so the Cordova restore and the plugin-call restore further
        // down can tell that the activity is being recreated.
        setup.a = savedState;
        // The same theme value is applied to both the application and the activity before
        // setContentView, so the inflated layout uses it.
        this.getApplication().setTheme(2131689478);
        this.setTheme(2131689478);
        try {
            // If this layout fails to inflate, a fallback layout is shown and the method returns.
            // The bridge then stays null, and every callback skips plugin dispatch.
            this.setContentView(2131427358);
        } catch (Exception e) {
            this.setContentView(2131427362);
            return;
        }

        // If B() throws G_2, the error is logged and the bridge is still built, but with none of
        // this loader's classes.
        L0.h_2 pluginLoader = new L0.h_2(18, this.getAssets());
        try {
            for (Class pluginClass : (ArrayList<Class>) pluginLoader.B()) {
                ((ArrayList) setup.b).add(pluginClass);
            }
        } catch (G_2 e) {
            Logger2.i("Error loading plugins.", e);
        }

        Logger2.d("Starting BridgeActivity");
        // The plugin list order is now StepsPlugin, HealthPlugin, the asset-declared classes, then
        // pluginClasses.
        for (Class pluginClass : (ArrayList<Class>) this.pluginClasses) {
            ((ArrayList) setup.b).add(pluginClass);
        }

        z2.e_2 configParser = new z2.e_2();
        MainActivity activity = (MainActivity) setup.d;
        configParser.c(activity.getApplicationContext());
        // The parser's a and b, filled by the call above, serve as the preferences and the Cordova
        // plugin entries for everything below.
        p_2 preferences = configParser.a;
        activity.getIntent().getExtras();
        ArrayList pluginEntries = configParser.b;
        MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(activity);
        // On recreation the Cordova interface receives the saved Bundle before the Cordova web
        // view is initialised with it.
        Bundle restoredState = (Bundle) setup.a;
        if (restoredState != null) {
            cordovaInterface.restoreInstanceState(restoredState);
        }
        WebView webView = (WebView) activity.findViewById(2131230918);
        Context applicationContext = activity.getApplicationContext();
        MockCordovaWebViewImpl cordovaWebView = new MockCordovaWebViewImpl(applicationContext);
        cordovaWebView.init(cordovaInterface, pluginEntries, preferences, webView);
        J_2 pluginManager = cordovaWebView.getPluginManager();
        // The plugin manager is obtained only after init, so onCordovaInit has to follow it.
        cordovaInterface.onCordovaInit(pluginManager);
        ArrayList plugins = (ArrayList) setup.b;
        ArrayList pluginInstances = (ArrayList) setup.c;
        MainActivity owner = (MainActivity) setup.d;
        e_2 newBridge = new e_2(owner, webView, plugins, pluginInstances, cordovaInterface, pluginManager, preferences);
        // Insets are applied only when the layout's view is a CapacitorWebView. The config value t
        // then decides: "disable" skips, "force" always installs the listener, "auto" installs it
        // only on API 35 or later, and any other value installs nothing.
        if (webView instanceof CapacitorWebView) {
            CapacitorWebView capacitorWebView = (CapacitorWebView) webView;
            capacitorWebView.setBridge(newBridge);
            String edgeToEdge = newBridge.a.t;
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
                    E.h_2 insetsListener = new E.h_2(9);
                    WeakHashMap viewProperties = K.a;
                    E.D_2.i(capacitorWebView, insetsListener);
                }
            }
        }

        // The Cordova web view is attached only after the bridge exists. Callbacks read it through
        // bridge.m once the field is assigned below.
        newBridge.m = cordovaWebView;
        newBridge.A = (ArrayList) setup.e;
        Bundle lastState = (Bundle) setup.a;
        if (lastState != null) {
            // Rebuilds the call that onSaveInstanceState stored, with callback id "-1", so a later
            // onActivityResult can attach it to the plugin.
            String pluginId = lastState.getString("capacitorLastActivityPluginId");
            String methodName = lastState.getString("capacitorLastActivityPluginMethod");
            String options = lastState.getString("capacitorLastPluginCallOptions");
            if (pluginId != null) {
                // If the options are missing or fail to parse as JSON, no call is rebuilt, but the
                // plugin's saved Bundle is still offered to it.
                if (options != null) {
                    try {
                        v_2 callOptions = new v_2(options);
                        y_2 messageHandler = newBridge.q;
                        newBridge.y = new D_2(messageHandler, pluginId, "-1", methodName, callOptions);
                    } catch (JSONException e) {
                        Logger2.i("Unable to restore plugin call, unable to parse persisted JSON object", e);
                    }
                }

                Bundle pluginState = lastState.getBundle("capacitorLastPluginCallBundle");
                F_2 handle = (F_2) newBridge.v.get(pluginId);
                // Restoring needs both the saved Bundle and a plugin registered under the same id
                // in this new bridge.
                if (pluginState != null && handle != null) {
                    handle.e.restoreState(pluginState);
                } else {
                    Logger2.g("Unable to restore last plugin call");
                }
            }
        }

        // The bridge is assigned only at the end, so the onNewIntent call below sees it and
        // dispatches the launch intent.
        this.bridge = newBridge;
        newBridge.n.a("KeepRunning", true);
        this.onNewIntent(this.getIntent());
    }
}
