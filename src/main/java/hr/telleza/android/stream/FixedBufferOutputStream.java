package hr.telleza.android.stream;

import java.io.ByteArrayOutputStream;

/**
 * {@link FixedBufferOutputStream} output stream over a supplied buffer that drops single-byte writes beyond its end.
 */
public final class FixedBufferOutputStream extends ByteArrayOutputStream {
    public FixedBufferOutputStream(byte[] data) {
        // Starts with count 0, so writes overwrite the supplied array from its start.
        super(0);
        this.buf = data;
    }

    @Override
    public final synchronized void write(int b) {
        int newcount = this.count + 1;
        // Only single-byte writes are bounded here; an overflowing byte is silently dropped.
        if (newcount > this.buf.length) {
            return;
        }
        this.buf[this.count] = (byte) b;
        this.count = newcount;
    }
}
