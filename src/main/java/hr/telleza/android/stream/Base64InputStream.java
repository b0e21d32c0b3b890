/*
 * Turns the bytes of the wrapped stream into Base64 text on demand. fillBuffer reads up to 57
 * input bytes, which encode to at most 76 characters in lines[0]. read hands those out and then
 * the CRLF in lines[1], with bufferSelector choosing the array and bufferPos the index into it.
 * encodedLength estimates the total output from in.available() at construction, and read uses it
 * to decide whether a final CRLF is still due once input runs out.
 */
package hr.telleza.android.stream;

import app.codec.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that Base64-encodes the bytes of the wrapped stream, emitting CRLF after every encoded line.
 */
public final class Base64InputStream extends FilterInputStream {
    /**
     * Filled by the static block with A–Z, a–z, 0–9, '+' and '/', the standard Base64 alphabet
     * indexed by 6-bit values.
     */
    private static final byte[] alphabet = new byte[64];

    static {
        byte ch = (byte) 65;
        int i = 0;
        while (ch <= (byte) 90) {
            alphabet[i] = ch;
            ch = (byte) (ch + 1);
            i++;
        }
        ch = (byte) 97;
        while (ch <= (byte) 122) {
            alphabet[i] = ch;
            ch = (byte) (ch + 1);
            i++;
        }
        ch = (byte) 48;
        while (ch <= (byte) 57) {
            alphabet[i] = ch;
            ch = (byte) (ch + 1);
            i++;
        }
        alphabet[i] = (byte) 43;
        alphabet[i + 1] = (byte) 47;
    }

    private byte[][] lines;
    private int bufferPos = 0;
    private int bufferLen = 0;
    private int bufferSelector = 0;
    private int bytesRead = 0;
    public int encodedLength = 0;

    public Base64InputStream(InputStream in) throws IOException {
        super(in);
        lines = new byte[][]{new byte[76], new byte[]{(byte) 13, (byte) 10}};
        try {
            int len;
            int toSplit = in.available();
            int remainder = toSplit % 3;
            int padding;
            if (remainder != 0) {
                padding = 3 - remainder;
            } else {
                padding = 0;
            }
            toSplit += padding;
            len = (toSplit / 3) << 2;
            // Adds two bytes per CRLF; e.g. 100 available bytes pad to 102 and give 136
            // characters, and (136 - 1) / 76 = 1 break, so 138 in total: 76 + CRLF + 60; the minus
            // one drops the break after a padded last line, which read never emits.
            this.encodedLength = ((len - (padding > 0 ? 1 : 0)) / 76) * this.lines[1].length;
            this.encodedLength += len;
        } catch (IOException e) {
            Log.error("base64", e.getMessage(), e);
            // With no estimate, available() turns negative and the end-of-input check in read
            // stops waiting for a trailing CRLF.
            this.encodedLength = -1;
        }
        // The first chunk is read eagerly here, so construction already consumes input and
        // passes on its read error.
        resetState();
    }

    private void resetState() throws IOException {
        this.bytesRead = 0;
        this.bufferSelector = 0;
        this.bufferPos = 0;
        try {
            this.bufferLen = fillBuffer();
        } catch (IOException e) {
            this.bufferLen = -1;
            throw e;
        }
    }

    @Override
    public final int read() throws IOException {
        while (true) {
            if (this.bufferSelector == 0) {
                if (this.bufferLen == -1) {
                    return -1;
                }
                if (this.bufferPos >= this.bufferLen) {
                    // A final line ending in '=' ends the stream with no CRLF; otherwise the CRLF
                    // follows, with bufferPos -1 marking that the next chunk is not read yet.
                    if (this.lines[0][this.bufferLen - 1] == '=') {
                        return -1;
                    }
                    this.bufferSelector = 1;
                    this.bufferPos = -1;
                    continue;
                }
            } else {
                if (this.bufferPos == -1) {
                    this.bufferLen = fillBuffer();
                    // At end of input the CRLF is still sent while the estimate exceeds bytes
                    // read; e.g. exactly 57 input bytes give an estimate of 78, so the break after
                    // the 76 characters goes out.
                    if (this.bufferLen == -1 && this.bytesRead >= this.encodedLength) {
                        return -1;
                    }
                    this.bufferPos = 0;
                }
                if (this.bufferPos >= this.lines[1].length) {
                    this.bufferSelector = 0;
                    this.bufferPos = 0;
                    continue;
                }
            }
            break;
        }
        this.bytesRead++;
        return this.lines[this.bufferSelector][this.bufferPos++] & 255;
    }

    @Override
    public final int read(byte[] b, int offset, int length) throws IOException {
        // Built on single-byte read, so it returns -1 only when nothing could be read and
        // otherwise stops early at end of stream.
        int bytesRead = 0;
        while (bytesRead < length) {
            int val = read();
            if (val < 0) {
                if (bytesRead == 0) {
                    return -1;
                }
                break;
            } else {
                b[offset + bytesRead] = (byte) val;
                bytesRead++;
            }
        }
        return bytesRead;
    }

    private int fillBuffer() throws IOException {
        byte[] input = new byte[57];
        int count = in.read(input);
        if (count == -1) {
            return -1;
        }
        // A short read is not the end: the chunk is filled until full or end of stream.
        int n;
        while (count < input.length && (n = in.read(input, count, input.length - count)) != -1) {
            count += n;
        }
        int triplets = count / 3;
        int remainder = count % 3;
        // Real characters in this chunk: four per full triplet plus remainder + 1 for a partial
        // one; positions from there get '='. E.g. 43 bytes give 14 triplets and 1 left, so 58 real
        // characters then two '=' for 60.
        int lengthOfEncodedOctets = ((triplets * 4) + remainder) + (remainder > 0 ? 1 : 0);
        int inputPos = 0;
        int outputPos = 0;
        while (inputPos < count) {
            int first = input[inputPos] & 255;
            inputPos++;
            int second = inputPos < count ? input[inputPos++] & 255 : 0;
            int third = inputPos < count ? input[inputPos++] & 255 : 0;
            int index0 = first >>> 2;
            int index1 = ((first & 3) << 4) | (second >>> 4);
            int index2 = ((second & 15) << 2) | (third >>> 6);
            int index3 = third & 63;
            this.lines[0][outputPos] = alphabet[index0];
            outputPos++;
            this.lines[0][outputPos] = alphabet[index1];
            outputPos++;
            this.lines[0][outputPos] = outputPos < lengthOfEncodedOctets ? alphabet[index2] : (byte) 61;
            outputPos++;
            this.lines[0][outputPos] = outputPos < lengthOfEncodedOctets ? alphabet[index3] : (byte) 61;
            outputPos++;
        }
        return outputPos;
    }

    @Override
    public final int available() {
        // Counts down from the construction-time estimate instead of asking the wrapped stream.
        return this.encodedLength - this.bytesRead;
    }

    @Override
    public final synchronized void reset() throws IOException {
        // Needs the wrapped stream to support reset; the first chunk is then re-encoded and the
        // counters start over.
        this.in.reset();
        resetState();
    }
}
