/*
 * Extracts the Throwable from a Failure result and returns null for any other value, null itself
 * included.
 */
package core;

import java.io.Serializable;

public abstract class ResultHelper implements Serializable {
   public static final Throwable exceptionOrNull(Object result) {
      Throwable exception;
      if (result instanceof Failure) {
         exception = ((Failure)result).exception;
      } else {
         exception = null;
      }

      return exception;
   }
}
