/*
 * Checks that CredentialArguments.parse accepts one or two words split by any whitespace,
 * including the ideographic space U+3000, and returns null for null, blank or three-word input. It
 * also checks that both words are NFKC-normalized while the password as typed is kept separately,
 * and that wipe zeroes every array.
 */
package ru.fenteren.serverlogin.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CredentialArgumentsTest {
    @Test
    void parsesOneOrTwoWordsOnly() {
        assertNull(CredentialArguments.parse(null));
        assertNull(CredentialArguments.parse(" \t "));
        assertNull(CredentialArguments.parse("one two three"));
        // A single word still gives a result: its confirmation is null rather than the whole
        // result being null.
        assertNull(CredentialArguments.parse(" secret1 ").confirmation());
        CredentialArguments pair = CredentialArguments.parse("secret1 \t secret2");
        assertArrayEquals("secret1".toCharArray(), pair.password());
        assertArrayEquals("secret2".toCharArray(), pair.confirmation());
        assertArrayEquals("secret2".toCharArray(), CredentialArguments.parse("secret1\u3000secret2").confirmation());
    }

    @Test
    void normalizesToNfkcButKeepsTheTypedPassword() {
        // Four fullwidth Latin letters; NFKC maps each to its ASCII form, giving "pass".
        String typed = "\uff50\uff41\uff53\uff53";
        CredentialArguments credentials = CredentialArguments.parse(typed + " " + typed);
        assertArrayEquals("pass".toCharArray(), credentials.password());
        assertArrayEquals("pass".toCharArray(), credentials.confirmation());
        assertArrayEquals(typed.toCharArray(), credentials.rawPassword());
        // normalize also strips the surrounding spaces, the ideographic space included, before
        // mapping the letters.
        assertArrayEquals("pass".toCharArray(), CredentialArguments.normalize("\u3000" + typed + " "));
        credentials.wipe();
        // After wipe, each accessor gives four zero chars, so the arrays keep their length and
        // only their contents are cleared.
        assertArrayEquals(new char[4], credentials.password());
        assertArrayEquals(new char[4], credentials.rawPassword());
        assertArrayEquals(new char[4], credentials.confirmation());
    }
}
