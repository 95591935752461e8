/*
 * Lazily computes a value once from a Producer and caches it, sharing the result across threads.
 * The value field starts as Uninitialized.INSTANCE. getValue reads it without locking and takes
 * the lock only while it is still unset.
 */
package core;

import functions.Producer;
import runtime.LambdaBase;
import runtime.NullChecks;

import java.io.Serializable;

public final class SafeLazy implements Serializable {
   public LambdaBase initializer;
   public volatile Object value;
   public final Object lock;

   public SafeLazy(Producer initializer) {
      // The producer must also be a LambdaBase, or this cast throws.
      this.initializer = (LambdaBase)initializer;
      this.value = Uninitialized.INSTANCE;
      // Because the lock is this object, outside code that synchronizes on the same instance
      // contends with initialization.
      this.lock = this;
   }

   // Double-checked locking: the initializer runs once and is then released.
   public final Object getValue() {
      Object current = this.value;
      Uninitialized uninitialized = Uninitialized.INSTANCE;
      if (current != uninitialized) {
         return current;
      } else {
         Object computed;
         synchronized(this.lock) {
            // The value is re-read under the lock, so a thread that lost the race returns what
            // another thread stored.
            computed = this.value;
            if (computed == uninitialized) {
               LambdaBase pending = this.initializer;
               NullChecks.checkNotNull(pending);
               // If produce throws, value stays unset and the initializer is kept, so a later call
               // tries again.
               computed = ((Producer)pending).produce();
               this.value = computed;
               this.initializer = null;
            }
         }

         return computed;
      }
   }

   @Override
   public final String toString() {
      String text;
      // toString does not trigger computation; it only shows a value already stored.
      if (this.value != Uninitialized.INSTANCE) {
         text = String.valueOf(this.getValue());
      } else {
         text = "Lazy value not initialized yet.";
      }

      return text;
   }
}
