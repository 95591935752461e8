/*
 * Continuation for SyncClient.sync. Each resume saves the incoming value, sets the top bit of
 * label and re-enters sync with a null first argument and itself.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import sync.SyncClient;

public final class SyncContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final SyncClient client;

   public SyncContinuation(SyncClient client, ContinuationBase continuation) {
      super(continuation);
      this.client = client;
   }

   @Override
   public final Object resume(Object result) throws Exception {
      this.result = result;
      // Setting the same bit twice leaves label unchanged.
      this.label |= Integer.MIN_VALUE;
      return this.client.sync(null, this);
   }
}
