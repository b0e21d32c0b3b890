/*
 * Holds an eight-byte seed whose byte accessors address its upper half: offset 0 is seed[4], so
 * offsets above 3 overflow.
 */
package hr.telleza.android.token.generator;

public final class KeyBuffer
{
    byte[] seed;

    public KeyBuffer(final ResponseCalculator calc) {
        this.seed = new byte[8];
    }

    final byte getByte(final int o) {
        return this.seed[o + 4];
    }

    final void setByte(final int o, final byte d) {
        this.seed[o + 4] = d;
    }

    /**
     * Writes one slot lower than setByte, so offset 0 reaches seed[3].
     */
    final void setByteBefore(final int o, final byte d) {
        this.seed[o + 3] = d;
    }
}
