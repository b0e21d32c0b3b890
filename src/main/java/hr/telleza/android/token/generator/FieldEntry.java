/*
 * Length range and check-digit flag for one field. Neither constructor sets them, so they start at
 * 0 and false.
 */
package hr.telleza.android.token.generator;

final class FieldEntry {
    int minLength;
    int maxLength;
    boolean checkDigit;

    private FieldEntry(FieldTable table) {
    }

    FieldEntry(FieldTable table, byte marker) {
        this(table);
    }
}
