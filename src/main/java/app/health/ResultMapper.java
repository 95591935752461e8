/*
 * Maps one input to one output in one of three ways, picked by kind. Kind 0 turns a TypeHandle
 * into its TypeReference name. Kind 1 ignores its input and returns a random Integer id. Any other
 * kind passes a context element through only when it is a CoroutineElement. Calls keep no state
 * besides kind.
 */
package app.health;

import concurrent.CoroutineElement;
import coroutine.context.ContextElement;
import functions.ScanResultListener;
import random.DefaultRandom;
import random.RandomSource;
import runtime.NullChecks;
import runtime.TypeReference;
import types.TypeHandle;

public final class ResultMapper implements ScanResultListener {
   public final int kind;

   public ResultMapper(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object onResult(Object input) {
      Object result;
      switch(this.kind) {
      case 0:
         result = ((TypeReference)((TypeHandle)input)).getName();
         // A null name becomes the empty string, so kind 0 never returns null.
         if (result == null) {
            result = "";
         }
         break;
      case 1:
         // The input must be non-null but plays no other part. nextInt's bound is exclusive, so
         // the largest draw is 2147418111, and adding 65536 gives exactly Integer.MAX_VALUE
         // without overflow.
         NullChecks.checkParameter("it", input);
         DefaultRandom defaultRandom = RandomSource.DEFAULT;
         // Random id in the range [65536, Integer.MAX_VALUE]
         result = Integer.valueOf(RandomSource.DEFAULT.generator().nextInt(2147418112) + 65536);
         break;
      default:
         ContextElement element = (ContextElement)input;
         CoroutineElement match;
         // Anything that is not a CoroutineElement, null included, maps to null.
         if (element instanceof CoroutineElement) {
            match = (CoroutineElement)element;
         } else {
            match = null;
         }

         result = match;
      }

      return result;
   }
}
