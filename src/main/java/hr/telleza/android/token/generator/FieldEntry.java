package hr.telleza.android.token.generator;

final class FieldEntry {
    int start;
    int end;
    boolean active;

    private FieldEntry(FieldTable table) {
    }

    FieldEntry(FieldTable table, byte marker) {
        this(table);
    }
}
