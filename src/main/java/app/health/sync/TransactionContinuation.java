/*
 * Continuation for Repository.transaction. It records the value it resumes with and re-enters
 * transaction with a null first argument and this object.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import data.Repository;

public final class TransactionContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final Repository repository;

   public TransactionContinuation(Repository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object resume(Object result) {
      this.result = result;
      // Only the sign bit of label changes; any lower bits stay as they were.
      this.label |= Integer.MIN_VALUE;
      return this.repository.transaction(null, this);
   }
}
