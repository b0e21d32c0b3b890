/*
 * Bundles a field table, a response format and a generator. init passes the key state, table and
 * format to the generator's init, and generate forwards its string to the generator's String
 * overload.
 */
package hr.telleza.android.token.generator;

import hr.telleza.android.utils.CharArray;

public final class GeneratorContext {
    FieldTable table;
    FieldDescriptor responseFormat;
    TokenGenerator generator;
    int mode;

    public GeneratorContext(FieldTable table, FieldDescriptor responseFormat, TokenGenerator generator) {
        this.table = table;
        this.responseFormat = responseFormat;
        this.generator = generator;
    }

    public final void init(KeyState keyState) {
        this.generator.init(keyState, this.table, this.responseFormat);
    }

    public final CharArray generate(String value) {
        return this.generator.generate(value);
    }
}
