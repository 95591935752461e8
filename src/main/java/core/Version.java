/*
 * Holds one fixed version as a packed integer, with ordering, equality and hashing all based on
 * that integer; CURRENT is the shared instance. The only constructor sets the same value, so any
 * two instances compare as 0 and are equal.
 */
package core;

import runtime.NullChecks;

public final class Version implements Comparable {
   public static final Version CURRENT = new Version();
   public final int value;

   public Version() {
      // 2.1.20 packed as major * 65536 + minor * 256 + patch
      this.value = 131348;
   }

   @Override
   public final int compareTo(Object other) {
      Version otherVersion = (Version)other;
      NullChecks.checkParameter("other", otherVersion);
      // Subtracting the packed values gives the sign of the order, and with values this small the
      // difference cannot overflow.
      return this.value - otherVersion.value;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      Version otherVersion;
      if (other instanceof Version) {
         otherVersion = (Version)other;
      } else {
         otherVersion = null;
      }
      if (otherVersion == null) {
         return false;
      }
      return this.value == otherVersion.value;
   }

   @Override
   public final int hashCode() {
      return this.value;
   }

   @Override
   public final String toString() {
      // The text is a literal rather than rebuilt from value, so both must be changed together.
      return "2.1.20";
   }
}
