/*
 * Lazily created singleton that accepts a key and signature pair only when two preliminary checks
 * and a further check pass. It then checks a table-driven checksum computed over the signature.
 */
package com.tencent.map.b;

public final class a {
  private static a a_4 = null;

  private a() {
  }

  static int access$2000(a instance, String text) {
    int length = text.length();
    int sum = 0;
    for (int index = 0; index < length; index++) {
      sum += i.a(text.charAt(index));
    }
    // Shift and add bind tighter than XOR, so a 2-character text yields (256 + 2) ^ sum = 258 ^
    // sum.
    return (length << 7) + length ^ sum;
  }

  public static synchronized a a() {
    // synchronized, so concurrent first calls still create only one instance.
    if (a_4 == null) {
      a_4 = new a();
    }
    return a_4;
  }

  public final boolean a(String key, String signature) {
    boolean matched = false;
    boolean valid;
    if ((i.a(key)) && (i.b(signature))) {
      valid = new a$1(this, (byte) 0).a(key, signature);
    } else {
      valid = false;
    }
    if (valid) {
      // table-driven checksum over the first 27 characters, compared with characters 27 and 28
      int checksum = 0;
      int index = 0;
      while (index < 27) {
        checksum = i.b[(checksum ^ i.a(signature.charAt(index))) & 0xFF] ^ checksum >> 8 & 0xFF;
        index += 1;
      }
      // The low 5 bits of the checksum select the expected character 27, and bits 5 to 9 select
      // character 28; index 28 is read, so the signature needs at least 29 characters here.
      if (signature.charAt(27) == i.a.charAt(checksum & 0x1F)) {
        if (signature.charAt(28) == i.a.charAt(checksum >> 5 & 0x1F)) {
          matched = true;
        }
      }
      return matched;
    }
    return false;
  }
}
