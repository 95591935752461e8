/*
 * Continuation for SyncClient.count. resume keeps the incoming value, marks the sign bit of label
 * and re-enters count with a null first argument and this object.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import sync.SyncClient;

public final class CountContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final SyncClient client;

   public CountContinuation(SyncClient client, ContinuationBase continuation) {
      super(continuation);
      this.client = client;
   }

   @Override
   public final Object resume(Object result) throws Exception {
      this.result = result;
      // Lower bits of label stay as they were; only bit 31 is forced on.
      this.label |= Integer.MIN_VALUE;
      return this.client.count(null, this);
   }
}
