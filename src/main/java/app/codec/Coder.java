/*
 * Coder contract: size output with maxOutputLength, call process, then read outputLength bytes.
 */
package app.codec;

abstract class Coder {
    
    public byte[] output;
    public int outputLength;

    public abstract boolean process(byte[] input, int offset, int len, boolean finish);

    public abstract int maxOutputLength(int len);
}
