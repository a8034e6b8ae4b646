/*
 * Checks that a.a() returns the same object twice and that a.a(key, signature) is false for a
 * short key, a key with its dashes replaced, a short signature, one ending in a digit, and the
 * full pair.
 */
package com.tencent.map.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class KeyCheckTest {
	private static final String KEY = "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z2345";

	@Test
	public void refusesMalformedAndForeignPairs() {
		assertSame(a.a(), a.a());
		String signature = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
		assertFalse(a.a().a("ABCDE-FGHIJ", signature));
		assertFalse(a.a().a(KEY.replace('-', 'A'), signature));
		assertFalse(a.a().a(KEY, "AAAA"));
		assertFalse(a.a().a(KEY, "AAAAAAAAAAAAAAAAAAAAAAAAAAAA1"));
		assertFalse(a.a().a(KEY, signature));
	}
}
