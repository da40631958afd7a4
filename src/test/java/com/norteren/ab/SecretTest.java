/*
 * Checks that Secret round-trips non-ASCII text and that a fixed ciphertext decrypts only with its
 * own key.
 */
package com.norteren.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretTest {
    private static final String TEXT = "Grüße, 世界!";
    // TEXT encrypted with "pass word"; fixed, so that the wrong key always fails the padding check
    private static final String ENCRYPTED =
        "25:Dn0aqVec7+LUtPHIXWFZPw==\neF9jKhAAsUjtW1e+NCEL6VfQMrN7hSIJzOAHEdDxqfk=\n";

    @Test
    public void decryptsWithTheRightKeyOnly() {
        assertEquals(TEXT, Secret.decrypt(Secret.encrypt(TEXT, "pass word"), "pass word"));
        // The fixed ciphertext catches changes to the format that encrypt writes, which a round
        // trip alone would miss.
        assertEquals(TEXT, Secret.decrypt(ENCRYPTED, "pass word"));
        try {
            // A near-miss key must throw an Error rather than return garbled text.
            Secret.decrypt(ENCRYPTED, "password");
            fail();
        } catch (Error expected) {
        }
    }
}
