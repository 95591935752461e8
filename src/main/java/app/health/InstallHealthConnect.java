/*
 * Sends the user to install or manage Health Connect, as a suspendable block. onResult builds a
 * fresh instance bound to the given continuation and resumes it at once with Done.INSTANCE. resume
 * passes the incoming value to f2_2.w and picks either a view intent for the app listing or the
 * Health Connect settings intent, based on the call's "install" value. It then starts that intent
 * from the plugin's activity and returns a new v_2.
 */
package app.health;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.D_2;
import com.getcapacitor.v_2;
import com.google.android.gms.internal.measurement.f2_2;
import com.ixrodor.game.HealthPlugin;

import core.Done;
import coroutine.SuspendBlock;
import coroutine.context.ContinuationRef;
import functions.ScanResultListener;
import healthconnect.HealthClient;
import healthconnect.HealthClientConstants;
import runtime.NullChecks;

public final class InstallHealthConnect extends SuspendBlock implements ScanResultListener {
   public final HealthPlugin plugin;
   public final D_2 call;

   public InstallHealthConnect(ContinuationRef continuation, D_2 call, HealthPlugin plugin) {
      super(1, continuation);
      this.plugin = plugin;
      this.call = call;
   }

   @Override
   public final Object onResult(Object continuation) {
      ContinuationRef next = (ContinuationRef)continuation;
      HealthPlugin plugin = this.plugin;
      return new InstallHealthConnect(next, this.call, plugin).resume(Done.INSTANCE);
   }

   @Override
   public final Object resume(Object result) {
      f2_2.w(result);
      Context activity = this.plugin.getActivity();
      Boolean fallback = Boolean.FALSE;
      Intent intent;
      // The value from call.c with key "install" and FALSE as fallback must equal Boolean.TRUE.
      // Anything else, null included, takes the settings branch.
      if (NullChecks.areEqual(this.call.c("install", fallback), Boolean.TRUE)) {
         // Opens the Health Connect listing in the Play Store
         Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata");
         intent = new Intent("android.intent.action.VIEW", uri);
      } else {
         // The getClass call does not affect the intent; the action comes from
         // HealthClientConstants.SETTINGS_ACTION.
         HealthClient.COMPANION.getClass();
         String action = HealthClientConstants.SETTINGS_ACTION;
         intent = new Intent(action);
      }

      activity.startActivity(intent);
      // The v_2 is returned without waiting for the launched screen, and exceptions from
      // startActivity propagate to the caller.
      return new v_2();
   }
}
