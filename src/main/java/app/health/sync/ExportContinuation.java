/*
 * Continuation for SyncClient.export. resume records the value, sets the sign bit of label and
 * re-enters export with null and this object, letting its exceptions propagate.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import sync.SyncClient;

public final class ExportContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final SyncClient client;

   public ExportContinuation(SyncClient client, ContinuationBase continuation) {
      super(continuation);
      this.client = client;
   }

   @Override
   public final Object resume(Object result) throws Exception {
      this.result = result;
      // ORing Integer.MIN_VALUE changes only the top bit.
      this.label |= Integer.MIN_VALUE;
      return this.client.export(null, this);
   }
}
