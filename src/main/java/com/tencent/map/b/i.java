/*
 * Holds static helpers only. a(char) maps a character to its five-bit value through the alphabet,
 * and a(String) and b(String) check length and alphabet membership. The b table is filled once, in
 * the static block, before any of them is used.
 */
package com.tencent.map.b;

/**
 * The alphabet, the checksum table and the form checks that a.java runs on a key and its
 * signature.
 */
final class i {
  /** 32 characters, one for each five-bit value. */
  static String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /** The table of the reflected 16-bit checksum (polynomial 0xA001), one entry per byte value. */
  static int[] b = new int[256];

  static {
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        // Each of the eight steps shifts right and XORs in the polynomial when the bit shifted out
        // was 1, so every entry fits in 16 bits.
        c = (c & 1) != 0 ? c >>> 1 ^ 0xA001 : c >>> 1;
      }
      b[n] = c;
    }
  }

  private i() {
  }

  /**
   * A character's place in the alphabet, -1 for one outside it.
   */
  static int a(char c) {
    return a.indexOf(c);
  }

  /**
   * The key's form: six groups of five alphabet characters joined by '-'.
   */
  static boolean a(String key) {
    if (key == null || key.length() != 35) {
      return false;
    }
    for (int index = 0; index < 35; index++) {
      char c = key.charAt(index);
      // Indices 5, 11, 17, 23 and 29 must be '-' (for example, 5 % 6 == 5), and the other 30
      // places must be alphabet characters.
      if (index % 6 == 5 ? c != '-' : a(c) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * The signature's form: 29 alphabet characters, the last two carrying the checksum.
   */
  static boolean b(String signature) {
    if (signature == null || signature.length() != 29) {
      return false;
    }
    for (int index = 0; index < 29; index++) {
      if (a(signature.charAt(index)) < 0) {
        return false;
      }
    }
    return true;
  }
}
