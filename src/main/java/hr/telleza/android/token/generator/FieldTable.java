/*
 * Fixed-size table that holds one FieldEntry per index, each created with default values. The
 * getters index the array directly, so an out-of-range index throws.
 */
package hr.telleza.android.token.generator;

public final class FieldTable {
    int size;
    FieldEntry[] entries;
    public int checkDigitMode;

    public FieldTable(int size) {
        this.size = size;
        this.entries = new FieldEntry[size];

        for(int i = 0; i < size; ++i) {
            this.entries[i] = new FieldEntry(this, (byte)0);
        }

    }

    public final int getMinLength(int idx) {
        return this.entries[idx].minLength;
    }

    public final int getMaxLength(int idx) {
        return this.entries[idx].maxLength;
    }

    public final boolean hasCheckDigit(int idx) {
        // hasCheckDigit alone returns false for an index at or past the end, but a negative index
        // still throws.
        return idx < this.entries.length ? this.entries[idx].checkDigit : false;
    }

    public final int checkDigitLength(int idx) {
        return this.entries[idx].checkDigit ? 1 : 0;
    }
}
