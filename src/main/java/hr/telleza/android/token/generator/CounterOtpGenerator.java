/*
 * Computes a response from a numeric serial instead of text. Each call starts with a new CalcState
 * and KeyBuffer. Depending on flag bits, it writes the serial into the seed and zeroes four key
 * bytes, then runs generateResponse. The String overload always returns an empty CharArray.
 */
package hr.telleza.android.token.generator;

import hr.telleza.android.utils.CharArray;

public final class CounterOtpGenerator extends ResponseCalculator {
    public CounterOtpGenerator(int flags) {
        this.flags = flags;
    }

    @Override
    final void init(KeyState keyState, FieldTable spec, FieldDescriptor desc) {
        super.init(keyState, spec, desc);
    }

    @Override
    public final CharArray generate(String data) {
        return CharArray.EMPTY;
    }

    @Override
    public final CharArray generate(long serial) {

        String[] serialParts = new String[]{""};

        // New state and key objects on every call mean nothing carries over between generations.
        this.state = new CalcState(this);
        this.key = new KeyBuffer(this);

        if(this.isBit14Set()) {
            // The seed is filled big-endian from the low 32 bits only. For example, 0x01020304
            // gives 01 02 03 04, and any higher bits are dropped.
            this.key.seed[0] = (byte)(serial >>> 24);
            this.key.seed[1] = (byte)(serial >>> 16);
            this.key.seed[2] = (byte)(serial >>> 8);
            this.key.seed[3] = (byte)(serial);
        }

        // This runs after the seed writes, so both flags can be set together.
        if(this.isBit12Set()) {
            this.key.setByte(0, (byte) 0);
            this.key.setByte(1, (byte) 0);
            this.key.setByte(2, (byte) 0);
            this.key.setByte(3, (byte) 0);
        }

        return this.generateResponse(serialParts, 0L);
    }
}
