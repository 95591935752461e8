/*
 * Continuation for Repository.save. It stores the resume value, marks label and calls save again
 * with a null first argument and this continuation.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import data.Repository;

public final class SaveContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final Repository repository;

   public SaveContinuation(Repository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object resume(Object result) {
      this.result = result;
      // The OR sets only bit 31 of label.
      this.label |= Integer.MIN_VALUE;
      return this.repository.save(null, this);
   }
}
