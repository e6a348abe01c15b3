package ru.fenteren.serverlogin.auth;

import java.text.Normalizer;
import java.util.Arrays;

/** A credential reply: the password as normalized and as typed, and an optional confirmation. */
public record CredentialArguments(char[] password, char[] rawPassword, char[] confirmation) {
    /** Null for a blank reply or one of more than two words. */
    public static CredentialArguments parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // A non-breaking space is not javaWhitespace, so it stays inside a word here; NFKC later
        // turns it into a plain space that a password rule can catch.
        String[] words = text.strip().split("\\p{javaWhitespace}+");
        if (words.length > 2) {
            return null;
        }
        // words[0] always exists because the text is not blank. The typed form is kept so an
        // account hashed from unnormalized text can still match.
        return new CredentialArguments(normalize(words[0]), words[0].toCharArray(),
                words.length == 2 ? normalize(words[1]) : null);
    }

    /** NFKC form of the text, stripped. */
    public static char[] normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).strip().toCharArray();
    }

    public static void wipe(char[] secret) {
        if (secret != null) {
            Arrays.fill(secret, '\0');
        }
    }

    /**
     * The accessors hand out these same arrays, so after this the record holds only zeros.
     */
    public void wipe() {
        wipe(this.password);
        wipe(this.rawPassword);
        wipe(this.confirmation);
    }
}
