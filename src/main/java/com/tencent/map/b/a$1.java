/*
 * a returns true only when each of the first three signature characters equals the i.a character
 * picked by the matching five-bit slice of what a.access$2000 gives for the key.
 */
package com.tencent.map.b;

/**
 * Ties a signature to its key: the signature's first three characters carry the key's hash,
 * five bits each, lowest first.
 */
final class a$1 {
  private final a outer;

  a$1(a outer, byte unused) {
    this.outer = outer;
  }

  final boolean a(String key, String signature) {
    int hash = a.access$2000(outer, key);
    for (int index = 0; index < 3; index++) {
      // Multiplication binds tighter than the shift and the shift tighter than &, so this is (hash
      // >> 5*index) & 0x1F; for example, index 1 reads bits 5 to 9.
      if (signature.charAt(index) != i.a.charAt(hash >> 5 * index & 0x1F)) {
        return false;
      }
    }
    return true;
  }
}
