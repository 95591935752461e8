/*
 * Runnable that defers one StepsPlugin action on a call. Kind 0 runs handleCall and any other kind
 * runs completeCall, both with the stored plugin and call.
 */
package app.health;

import com.getcapacitor.D_2;
import com.ixrodor.game.StepsPlugin;

public final class DelayedPluginTask implements Runnable {
   public final int kind;
   public final StepsPlugin plugin;
   public final D_2 call;

   public DelayedPluginTask(StepsPlugin plugin, D_2 call, int kind) {
      this.kind = kind;
      this.plugin = plugin;
      this.call = call;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         StepsPlugin.handleCall(this.plugin, this.call);
         break;
      default:
         StepsPlugin.completeCall(this.plugin, this.call);
      }

   }
}
