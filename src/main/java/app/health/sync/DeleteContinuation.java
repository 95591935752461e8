/*
 * Continuation for SyncClient.delete. resume records the value in result, flags label and calls
 * delete again with null and this continuation, letting exceptions escape.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import sync.SyncClient;

public final class DeleteContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final SyncClient client;

   public DeleteContinuation(SyncClient client, ContinuationBase continuation) {
      super(continuation);
      this.client = client;
   }

   @Override
   public final Object resume(Object result) throws Exception {
      this.result = result;
      // Integer.MIN_VALUE has only the sign bit set, so the other label bits are untouched.
      this.label |= Integer.MIN_VALUE;
      return this.client.delete(null, this);
   }
}
