package hr.telleza.android.stream;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * {@link MacOutputStream} output stream for chaining {@link Mac} update calls with every byte written to the {@link OutputStream}.
 */
public final class MacOutputStream extends SwitchableOutputStream {
    private Mac mac;

    public MacOutputStream(OutputStream out, Mac mac) {
        super(out);
        this.mac = mac;
    }

    @Override
    public final void write(int b) throws IOException {
        // Bytes always reach the wrapped stream; disabling only skips the MAC update.
        if (this.enabled) {
            this.mac.update((byte) b);
        }
        this.out.write(b);
    }

    @Override
    public final void write(byte[] buf, int off, int len) throws IOException {
        if (this.enabled) {
            this.mac.update(buf, off, len);
        }
        this.out.write(buf, off, len);
    }

    @Override
    public final String toString() {
        // Delegates to the Mac's own toString.
        return "[Mac Output Stream] " + this.mac.toString();
    }
}
