/*
 * Continuation for Repository.lookup that keeps a key field, a result slot and a label word. Each
 * resume stores the value, flags label and calls lookup again with a null argument and itself.
 */
package app.health.sync;

import coroutine.ContinuationBase;
import data.Repository;

public final class KeyedLookupContinuation extends ContinuationBase {
   public String key;
   public Object result;
   public int label;
   public final Repository repository;

   public KeyedLookupContinuation(Repository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object resume(Object result) {
      this.result = result;
      // OR with Integer.MIN_VALUE sets only the sign bit and keeps the lower bits of label.
      this.label |= Integer.MIN_VALUE;
      return this.repository.lookup(null, this);
   }
}
