package hr.telleza.android.token.generator;

public final class FieldTable {
    int size;
    FieldEntry[] entries;
    public int count;

    public FieldTable(int size) {
        this.size = size;
        this.entries = new FieldEntry[size];

        for(int i = 0; i < size; ++i) {
            this.entries[i] = new FieldEntry(this, (byte)0);
        }

    }

    public final int getStart(int idx) {
        return this.entries[idx].start;
    }

    public final int getEnd(int idx) {
        return this.entries[idx].end;
    }

    public final boolean isActive(int idx) {
        return idx < this.entries.length ? this.entries[idx].active : false;
    }

    public final int activeAsInt(int idx) {
        return this.entries[idx].active ? 1 : 0;
    }
}
