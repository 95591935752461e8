/*
 * Holds two nullable values and a UUID, with equality over all three, a hash mixing them in order
 * and a "(first, second, id)" text form.
 */
package core;

import runtime.NullChecks;

import java.io.Serializable;
import java.util.UUID;

public final class IdTriple implements Serializable {
   public final Object first;
   public final Object second;
   public final UUID id;

   /**
    * id must not be null, since equals and hashCode call methods on it directly.
    */
   public IdTriple(Object first, Object second, UUID id) {
      this.first = first;
      this.second = second;
      this.id = id;
   }

   @Override
   public final boolean equals(Object other) {
      boolean equal;
      if (this == other) {
         equal = true;
      } else if (!(other instanceof IdTriple)) {
         equal = false;
      } else {
         IdTriple otherTriple = (IdTriple)other;
         equal = false;
         if (NullChecks.areEqual(this.first, otherTriple.first) && NullChecks.areEqual(this.second, otherTriple.second)) {
            // The id is checked only after both other parts match.
            if (this.id.equals(otherTriple.id)) {
               equal = true;
            }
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

      int combined = hash * 31;
      part = this.second;
      if (part == null) {
         hash = 0;
      } else {
         hash = part.hashCode();
      }

      // A null among the first two parts counts as 0. Example: hashes 1, 2 and 3 give (2 + 1 * 31)
      // * 31 + 3 = 1026.
      return (hash + combined) * 31 + this.id.hashCode();
   }

   @Override
   public final String toString() {
      return "(" + this.first + ", " + this.second + ", " + this.id + ')';
   }
}
