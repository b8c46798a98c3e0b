/*
 * Checks Security's encrypt and decrypt pair. Two encryptions of the same text differ, and only
 * the same key recovers the text, Devanagari included. A wrong key, input that is not ciphertext
 * and an empty string all decrypt to the empty string instead of throwing.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void aTextDecryptsWithItsKeyOnly() {
        String sealed = Security.encrypt("<categories>भजन</categories>", "file key");
        assertNotEquals(sealed, Security.encrypt("<categories>भजन</categories>", "file key"));
        assertEquals("<categories>भजन</categories>", Security.decrypt(sealed, "file key"));
        assertEquals("", Security.decrypt(sealed, "server key"));
        assertEquals("", Security.decrypt("<categories/>", "file key"));
        assertEquals("", Security.decrypt("", "file key"));
    }
}
