/*
 * Passes every write to the wrapped stream and, only while the enabled flag from
 * SwitchableOutputStream is set, feeds the same bytes to the digest, so the digest covers just the
 * bytes written while enabled.
 */
package hr.telleza.android.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * {@link DigestOutputStream} output stream for chaining {@link MessageDigest} update calls with every byte written to the {@link OutputStream}.
 */
public final class DigestOutputStream extends SwitchableOutputStream {
    private MessageDigest digest;

    public DigestOutputStream(OutputStream out, MessageDigest digest) {
        super(out);
        this.digest = digest;
    }

    @Override
    public final void write(int b) throws IOException {
        // The digest is updated before the write, so it includes bytes even if that write then
        // throws.
        if (this.enabled) {
            this.digest.update((byte) b);
        }
        this.out.write(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        if (this.enabled) {
            this.digest.update(b, off, len);
        }
        this.out.write(b, off, len);
    }

    @Override
    public final String toString() {
        return "[Message Digest Output Stream] " + this.digest.toString();
    }
}
