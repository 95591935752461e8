/*
 * Continuation for Repository.readSession, which takes only this object. resume saves the incoming
 * value in result, flags label and calls readSession again.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import data.Repository;

public final class ReadSessionContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final Repository repository;

   public ReadSessionContinuation(Repository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object resume(Object result) {
      this.result = result;
      // The sign bit is set with OR, so repeating it has no further effect.
      this.label |= Integer.MIN_VALUE;
      return this.repository.readSession(this);
   }
}
