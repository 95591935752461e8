/*
 * Copies the plugin's bundled asset named by watchFile into a content Uri, as a suspendable block,
 * and yields the byte count. apply makes a fresh copy through create, bound to the given
 * continuation, and resumes it with Done.INSTANCE; create ignores its value argument. resume opens
 * the asset and the target, streams the data in chunks and returns the total as a Long.
 */
package app.health;

import android.net.Uri;

import com.google.android.gms.internal.measurement.B1_2;
import com.google.android.gms.internal.measurement.f2_2;
import com.ixrodor.game.HealthPlugin;

import concurrent.TaskScope;
import core.Done;
import coroutine.SuspendBlock;
import coroutine.context.ContinuationRef;
import functions.BinaryFunction;
import runtime.NullChecks;

import java.io.InputStream;
import java.io.OutputStream;

public final class CopyAssetToUri extends SuspendBlock implements BinaryFunction {
   public final HealthPlugin plugin;
   public final Uri target;

   public CopyAssetToUri(HealthPlugin plugin, Uri target, ContinuationRef continuation) {
      super(2, continuation);
      this.plugin = plugin;
      this.target = target;
   }

   @Override
   public final Object apply(Object scope, Object continuation) {
      TaskScope taskScope = (TaskScope)scope;
      return ((CopyAssetToUri)this.create((ContinuationRef)continuation, taskScope)).resume(Done.INSTANCE);
   }

   @Override
   public final ContinuationRef create(ContinuationRef continuation, Object value) {
      return new CopyAssetToUri(this.plugin, this.target, continuation);
   }

   @Override
   public final Object resume(Object result) {
      try {
         f2_2.w(result);
         HealthPlugin plugin = this.plugin;
         // Copies the bundled watch file into the chosen document, closing both streams
         InputStream input = plugin.getContext().getAssets().open(plugin.watchFile);
         long copied;
         try {
            // Mode "wt" opens the document for writing and truncates it, so a shorter asset leaves
            // no old bytes behind. A null stream becomes an IllegalStateException.
            OutputStream output = plugin.getContext().getContentResolver().openOutputStream(this.target, "wt");
            if (output == null) {
               throw new IllegalStateException("Required value was null.");
            }

            try {
               NullChecks.checkNotNull(input);
               byte[] buffer = new byte[8192];
               copied = 0L;
               // The loop stops only when read returns a negative count. Example: a 20000-byte
               // asset is written as 8192, 8192 and 3616 bytes, leaving copied at 20000.
               for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                  output.write(buffer, 0, read);
                  copied += (long)read;
               }
            } catch (Throwable copyError) {
               // On a failed copy the output and the error are passed to B1_2.d. The same error is
               // then rethrown and reaches the outer handler.
               B1_2.d(output, copyError);
               throw copyError;
            }

            output.close();
         } catch (Throwable failure) {
            B1_2.d(input, failure);
            throw failure;
         }

         B1_2.d(input, null);
         return Long.valueOf(copied);
      } catch (Throwable error) {
         // Checked IOExceptions from the streams are rethrown unchanged rather than wrapped.
         throw sneakyThrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
