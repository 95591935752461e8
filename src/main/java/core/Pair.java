/*
 * Holds two nullable values in final fields, with equality over both parts, a combined hash and a
 * "(first, second)" text form. This lets it serve as a map key when both parts have stable hashes.
 */
package core;

import runtime.NullChecks;

import java.io.Serializable;

public final class Pair implements Serializable {
   public final Object first;
   public final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public final boolean equals(Object other) {
      boolean equal;
      if (this == other) {
         equal = true;
      } else if (!(other instanceof Pair)) {
         equal = false;
      } else {
         Pair otherPair = (Pair)other;
         // Parts are compared with NullChecks.areEqual, first then second, and both must match.
         if (NullChecks.areEqual(this.first, otherPair.first) && NullChecks.areEqual(this.second, otherPair.second)) {
            equal = true;
         } else {
            equal = false;
         }
      }

      return equal;
   }

   @Override
   public final int hashCode() {
      Object part = this.first;
      int hash;
      if (part == null) {
         hash = 0;
      } else {
         hash = part.hashCode();
      }

      // A null part hashes as 0. Example: a first part hashing to 2 and a second hashing to 5 give
      // 2 * 31 + 5 = 67, so swapping the parts usually changes the hash.
      int combined = hash * 31;
      part = this.second;
      if (part == null) {
         hash = 0;
      } else {
         hash = part.hashCode();
      }

      return combined + hash;
   }

   @Override
   public final String toString() {
      return "(" + this.first + ", " + this.second + ')';
   }
}
