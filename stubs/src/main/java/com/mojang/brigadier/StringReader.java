// Stand-in for Brigadier's StringReader: the command text and a cursor over it.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return this.string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return this.cursor < this.string.length();
    }

    public String getRemaining() {
        return this.string.substring(this.cursor);
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = this.cursor;
        // Stops only at a space, where Brigadier stops at any character not allowed unquoted.
        while (this.canRead() && this.string.charAt(this.cursor) != ' ') {
            this.cursor++;
        }
        return this.string.substring(start, this.cursor);
    }
}
