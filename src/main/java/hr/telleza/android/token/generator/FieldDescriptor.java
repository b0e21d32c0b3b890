package hr.telleza.android.token.generator;

public final class FieldDescriptor {
    int start;
    int end;
    boolean active;

    public FieldDescriptor(int start, boolean active, int end) {
        this.start = start;
        this.active = active;
        this.end = end;
    }
}
