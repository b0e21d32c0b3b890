/*
 * Signals a base-64 coding failure as a checked IOException carrying only a message.
 */
package app.codec;

import java.io.IOException;

public final class Base64Exception extends IOException {
    public Base64Exception(String message) {
        super(message);
    }
}
