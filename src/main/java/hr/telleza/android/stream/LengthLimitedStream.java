package hr.telleza.android.stream;

import app.codec.Base64Exception;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads at most a given number of Base64 characters from the wrapped stream and
 * gives back the decoded bytes; the reading counterpart of {@link Base64InputStream}. CR and LF are
 * skipped and the first '=' ends the data. limit bounds the number of decoded bytes.
 */
public final class LengthLimitedStream extends FilterInputStream {
    public final int limit;

    // Base64 characters still allowed to be read from the wrapped stream
    private int remaining;
    private final byte[] decoded = new byte[3];
    private int decodedPos = 0;
    private int decodedLen = 0;
    private boolean ended = false;

    public LengthLimitedStream(InputStream in, int length) {
        super(in);
        this.remaining = length;
        // Every 4 characters give at most 3 bytes.
        this.limit = (int) ((long) length * 3 / 4);
    }

    @Override
    public int read() throws IOException {
        if (this.decodedPos >= this.decodedLen && !fill()) {
            return -1;
        }
        return this.decoded[this.decodedPos++] & 255;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        int count = 0;
        while (count < length) {
            int val = read();
            if (val < 0) {
                return (count == 0) ? -1 : count;
            }
            b[offset + count++] = (byte) val;
        }
        return count;
    }

    @Override
    public int available() {
        return this.decodedLen - this.decodedPos;
    }

    // Decodes the next group of up to 4 characters; false when no byte is left.
    private boolean fill() throws IOException {
        int value = 0;
        int chars = 0;
        while (chars < 4 && !this.ended) {
            if (this.remaining <= 0) {
                this.ended = true;
                break;
            }
            int c = this.in.read();
            this.remaining--;
            int b;
            if (c >= 'A' && c <= 'Z') {
                b = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                b = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                b = c - '0' + 52;
            } else if (c == '+') {
                b = 62;
            } else if (c == '/') {
                b = 63;
            } else if (c == '\r' || c == '\n') {
                continue;
            } else if (c == '=' || c == -1) {
                this.ended = true;
                break;
            } else {
                throw new Base64Exception("bad base-64");
            }
            value = (value << 6) | b;
            chars++;
        }
        // 4 characters give 3 bytes, 3 give 2 and 2 give 1.
        value <<= 6 * (4 - chars);
        this.decodedLen = (chars * 6) / 8;
        this.decodedPos = 0;
        for (int i = 0; i < this.decodedLen; i++) {
            this.decoded[i] = (byte) (value >>> (16 - 8 * i));
        }
        return this.decodedLen > 0;
    }
}
