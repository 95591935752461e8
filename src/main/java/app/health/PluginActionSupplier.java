/*
 * Wraps one of three deferred actions as a Producer, chosen by the kind code fixed at
 * construction. Kind 0 calls HealthPlugin.runAuthorize and kind 1 calls
 * HealthPlugin.runSaveWatchApk, each with the stored D_2 value and plugin. Any other kind passes a
 * BluetoothLe and a String to BluetoothLe.k.
 */
package app.health;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;
import com.getcapacitor.D_2;
import com.ixrodor.game.HealthPlugin;

import functions.Producer;

public final class PluginActionSupplier implements Producer {
   public final int kind;
   public final Object second;
   public final Object first;

   /**
    * The two-argument form always sets kind 1, so produce goes to runSaveWatchApk.
    */
   public PluginActionSupplier(D_2 first, HealthPlugin second) {
      this.kind = 1;
      this.second = second;
      this.first = first;
   }

   public PluginActionSupplier(Object first, int kind, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object produce() {
      Object result;
      switch(this.kind) {
      case 0:
         result = HealthPlugin.runAuthorize((D_2)this.first, (HealthPlugin)this.second);
         break;
      case 1:
         HealthPlugin plugin = (HealthPlugin)this.second;
         result = HealthPlugin.runSaveWatchApk((D_2)this.first, plugin);
         break;
      default:
         // Here first must be a BluetoothLe and second a String, or the casts throw
         // ClassCastException.
         result = BluetoothLe.k((BluetoothLe)this.first, (String)this.second);
      }

      return result;
   }
}
