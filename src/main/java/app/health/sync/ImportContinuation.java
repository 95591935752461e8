/*
 * Continuation for SyncClient.importData. resume stores the value, flags label and calls
 * importData again with null and this object, passing on any exception.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import sync.SyncClient;

public final class ImportContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final SyncClient client;

   public ImportContinuation(SyncClient client, ContinuationBase continuation) {
      super(continuation);
      this.client = client;
   }

   @Override
   public final Object resume(Object result) throws Exception {
      this.result = result;
      // Only the sign bit of label is set; the other bits are kept.
      this.label |= Integer.MIN_VALUE;
      return this.client.importData(null, this);
   }
}
