/*
 * Format of the generated response: its length, output mode and whether a check digit is appended.
 */
package hr.telleza.android.token.generator;

public final class FieldDescriptor {
    int length;
    int outputMode;
    boolean appendCheckDigit;

    public FieldDescriptor(int length, boolean appendCheckDigit, int outputMode) {
        this.length = length;
        this.appendCheckDigit = appendCheckDigit;
        this.outputMode = outputMode;
    }
}
