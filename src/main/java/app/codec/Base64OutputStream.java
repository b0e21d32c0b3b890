/*
 * Encodes everything written through it as base-64 and hands the encoded bytes to the wrapped
 * stream. Single bytes collect in a 1024-byte buffer. Array writes first drain that buffer and
 * then go straight to the encoder, so the output order matches the input order. Each chunk passes
 * through encodeChunk, which sizes the encoder's reusable output array and writes what the encoder
 * produced. close must be called to push the final call through the encoder.
 */
package app.codec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64OutputStream extends FilterOutputStream {
    private final Coder encoder;
    private final int flags;

    private byte[] buffer = null;
    private int bufferPos = 0;

    public Base64OutputStream(OutputStream out, int flags) {
        this(out, 16, true);
    }

    private Base64OutputStream(OutputStream out, int flags, boolean encode) {
        super(out);
        this.flags = flags;
        this.encoder = new Base64Encoder(flags, null);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The buffer is allocated lazily, so a stream fed only by array writes never allocates it.
        if (buffer == null) {
            buffer = new byte[1024];
        }
        // A full buffer is encoded before the new byte is stored, so bufferPos never passes 1024.
        if (bufferPos >= buffer.length) {
            encodeChunk(buffer, 0, bufferPos, false);
            bufferPos = 0;
        }
        buffer[bufferPos++] = (byte) oneByte;
    }

    private void flushBuffer() throws IOException {
        if (bufferPos > 0) {
            encodeChunk(buffer, 0, bufferPos, false);
            bufferPos = 0;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        flushBuffer();
        encodeChunk(b, off, len, false);
    }

    @Override
    public void close() throws IOException {
        // The first error is held rather than thrown, so the wrapped stream is still closed or
        // flushed, and that first error is the one rethrown.
        IOException error = null;
        try {
            flushBuffer();
            // The zero-length call with finish set to true tells the encoder that no more input
            // follows.
            encodeChunk(EMPTY, 0, 0, true);
        } catch (IOException e) {
            error = e;
        }
        try {
            // flag 0x10 keeps the underlying stream open
            if ((flags & 0x10) == 0) {
                out.close();
            } else {
                out.flush();
            }
        } catch (IOException e) {
            // Ignore when an exception was already thrown in encodeChunk()
            if (error == null) {
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
    }

    private void encodeChunk(byte[] b, int off, int len, boolean finish) throws IOException {
        byte[] output = encoder.output;
        int maxOutputLength = encoder.maxOutputLength(len);
        // The output array is kept across chunks and replaced only when maxOutputLength asks for
        // more room, for example when a chunk is larger than any chunk before it.
        encoder.output = ((output == null) || (output.length < maxOutputLength)) ? new byte[maxOutputLength]
                : output;

        // A false return from process becomes a Base64Exception, and nothing is written for that
        // chunk.
        if (encoder.process(b, off, len, finish)) {
            out.write(encoder.output, 0, encoder.outputLength);
        } else {
            throw new Base64Exception("bad base-64");
        }
    }

    /**
     * Zero-length input for the final finish call in close.
     */
    private static byte[] EMPTY = new byte[0];
}
