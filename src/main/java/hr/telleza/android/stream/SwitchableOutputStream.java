package hr.telleza.android.stream;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * {@link SwitchableOutputStream} abstract base class to support nesting of {@link OutputStream}s that can be switched on and off.
 */
public abstract class SwitchableOutputStream extends FilterOutputStream {
    protected boolean enabled = true;

    public SwitchableOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Walks down directly nested switchable streams and sets each one. It stops at the first
     * stream that is not switchable, so switchable streams beneath it keep their state.
     */
    public final void setEnabled(boolean enabled) {
        SwitchableOutputStream root = this;
        do {
            root.enabled = enabled;
            if (!SwitchableOutputStream.class.isInstance(root.out)) {
                return;
            }
            root = SwitchableOutputStream.class.cast(root.out);
        } while (true);
    }
}
