/*
 * Continuation for Repository.writeBatch that also carries an items list. resume keeps the
 * incoming value in result, sets the sign bit of label and calls writeBatch with null and itself.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import data.Repository;

import java.util.List;

public final class WriteBatchContinuation extends ContinuationBase {
   public List items;
   public Object result;
   public int label;
   public final Repository repository;

   public WriteBatchContinuation(Repository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object resume(Object result) {
      this.result = result;
      // The lower bits of label survive this OR.
      this.label |= Integer.MIN_VALUE;
      return this.repository.writeBatch(null, this);
   }
}
