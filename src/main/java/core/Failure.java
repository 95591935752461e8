/*
 * Wraps a thrown exception as a value, with equality and hashing taken from that exception.
 * ResultHelper reads its exception field to tell failures apart from other results.
 */
package core;

import runtime.NullChecks;

import java.io.Serializable;

public final class Failure implements Serializable {
   public final Throwable exception;

   public Failure(Throwable exception) {
      // A null exception is rejected here, which lets hashCode call it without a check.
      NullChecks.checkParameter("exception", exception);
      this.exception = exception;
   }

   @Override
   public final boolean equals(Object other) {
      // There is no identity shortcut. Two failures are equal when NullChecks.areEqual accepts
      // their exceptions.
      if (other instanceof Failure) {
         Throwable otherException = ((Failure)other).exception;
         if (NullChecks.areEqual(this.exception, otherException)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      return this.exception.hashCode();
   }

   @Override
   public final String toString() {
      return "Failure(" + this.exception + ')';
   }
}
