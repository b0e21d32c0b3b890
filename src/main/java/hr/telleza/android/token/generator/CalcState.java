/*
 * Ten-byte working block plus carried bytes and their count, shared across response calculations.
 */
package hr.telleza.android.token.generator;

public final class CalcState
{
    byte[] bytes;
    byte[] carry;
    short carryLength;

    public CalcState(final ResponseCalculator calc) {
        this.bytes = new byte[10];
        this.carry = new byte[8];
    }
}
